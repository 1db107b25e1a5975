package com.hp.tpd.foundation.web.v1.model.trusted;

import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.util.List;
import java.util.Map;

/**
 * One array connection as the trusted service shows it (never its password): its UID, address,
 * user, whether it is to be connected, the array's WWN while connected, the connection's state
 * and detail (e.g. CONNECTION_CONNECTED, CONNECTION_DETAIL_CERT_VALIDATION_NEEDED) and the
 * fingerprint of the certificate the array presented.
 */
public class TrustedCredentialsGetV1 extends BaseGetWrapper<TrustedCredentialsGetV1> {

    private final TPDTrustedCredentials cred;

    public TrustedCredentialsGetV1(TPDTrustedCredentials cred) {
        this.cred = cred;
    }

    public String getUID() {
        return cred.getUID();
    }

    public String getHostName() {
        return cred.getHostName();
    }

    public String getIpAddress() {
        return cred.getIpAddress();
    }

    public String getUserName() {
        return cred.getUserName();
    }

    public boolean isConnect() {
        return cred.isConnect();
    }

    public String getSystemWWN() {
        return cred.getSystemWWN();
    }

    public String getConnectionState() {
        return cred.getConnectionState().toEnumString();
    }

    public String getConnectionDetailState() {
        return cred.getConnectionDetailState().toEnumString();
    }

    public String getCertFingerprint() {
        return cred.getCertFingerprint();
    }

    /** Adds the link to the relation rel at href, to be followed with the HTTP method. */
    public void addLink(String rel, String method, String href) {
        addLink(rel, href);
        List<Map<String, String>> links = getLinks();
        links.get(links.size() - 1).put("method", method);
    }

    @Override
    public int compareTo(TrustedCredentialsGetV1 other) {
        return getHostName().compareTo(other.getHostName());
    }
}
