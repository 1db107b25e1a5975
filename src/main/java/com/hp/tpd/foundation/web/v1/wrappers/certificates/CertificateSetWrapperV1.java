package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * A certificate to import: its alias and its PEM data.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CertificateSetWrapperV1 {

    private String alias;

    private String certificateData;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCertificateData(String certificateData) {
        this.certificateData = certificateData;
    }
}
