package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * A certificate signing request as JSON (see {@link CSRV1}); the subject's fields are commonName,
 * organization, organizationalUnit, locality, state and country, the request is csr.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CSRWrapperV1 implements CSRV1 {

    private String commonName;
    private String organization;
    private String organizationalUnit;
    private String locality;
    private String state;
    private String country;
    private List<String> subjectAltNames = new ArrayList<String>();
    private String csr;
    private boolean overrideStatus;
    private boolean outStandingCertFlag;

    @Override
    public List<String> getSubjectAltNames() {
        return subjectAltNames;
    }

    @Override
    public boolean getOverrideStatus() {
        return overrideStatus;
    }

    @Override
    public void setOutStandingCertFlag(boolean outStandingCertFlag) {
        this.outStandingCertFlag = outStandingCertFlag;
    }
}
