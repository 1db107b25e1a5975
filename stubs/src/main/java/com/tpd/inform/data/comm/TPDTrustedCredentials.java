// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the stored credential and connection record of one array. The server keeps it in the lockbox.
package com.tpd.inform.data.comm;

import java.io.Serializable;

public class TPDTrustedCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String ipAddress;
    private final String hostName;
    private final boolean connect;
    private final TPDConnectionState connectionState;
    private final TPDConnectionDetailState connectionDetailState;
    private final String certFingerprint;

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
}
