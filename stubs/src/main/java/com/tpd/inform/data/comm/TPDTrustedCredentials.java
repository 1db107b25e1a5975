// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the stored credential and connection record of one array (its address, the user and password the
// server logs in with, the connection's state and the array's certificate fingerprint). The server
// keeps it in the lockbox.
package com.tpd.inform.data.comm;

import java.io.Serializable;

public class TPDTrustedCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String ipAddress;
    private final String hostName;
    private boolean connect;
    private TPDConnectionState connectionState;
    private TPDConnectionDetailState connectionDetailState;
    private String certFingerprint;
    private String userName;
    private String password;
    /** The WWN of the array while the server is connected to it. */
    private String systemWWN;

    public TPDTrustedCredentials(String uid, String ipAddress, String hostName, boolean connect,
            TPDConnectionState connectionState, TPDConnectionDetailState connectionDetailState,
            String certFingerprint) {
        this.uid = uid;
        this.ipAddress = ipAddress;
        this.hostName = hostName;
        this.connect = connect;
        this.connectionState = connectionState;
        this.connectionDetailState = connectionDetailState;
        this.certFingerprint = certFingerprint;
    }

    public String getUID() {
        return uid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isConnect() {
        return connect;
    }

    public TPDConnectionState getConnectionState() {
        return connectionState;
    }

    public TPDConnectionDetailState getConnectionDetailState() {
        return connectionDetailState;
    }

    public String getCertFingerprint() {
        return certFingerprint;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public void setConnectionState(TPDConnectionState state, TPDConnectionDetailState detailState) {
        this.connectionState = state;
        this.connectionDetailState = detailState;
    }

    public void setCertFingerprint(String certFingerprint) {
        this.certFingerprint = certFingerprint;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSystemWWN() {
        return systemWWN;
    }

    public void setSystemWWN(String systemWWN) {
        this.systemWWN = systemWWN;
    }
}
