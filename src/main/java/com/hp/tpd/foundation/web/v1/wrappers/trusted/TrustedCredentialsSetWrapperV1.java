package com.hp.tpd.foundation.web.v1.wrappers.trusted;

import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsSetV1;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The parameters of an array connection (see {@link TrustedCredentialsSetV1}) as an object; a
 * value not given is null (uidList: empty).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class TrustedCredentialsSetWrapperV1 implements TrustedCredentialsSetV1 {

    private String systemAddress;
    private String username;
    private String password;
    private Boolean connect;
    private String certFingerprint;
    private boolean certValidated;
    private List<String> uidList = new ArrayList<String>();

    public String getSystemAddress() {
        return systemAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getConnect() {
        return connect;
    }

    public String getCertFingerprint() {
        return certFingerprint;
    }

    public boolean getCertValidated() {
        return certValidated;
    }

    public List<String> getUidList() {
        return uidList;
    }
}
