package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;

/**
 * A certificate (PEM) with the alias to keep it under.
 */
public class CertificateSetWrapperV1 implements CertificateSetV1 {

    private String alias;

    private String certificateData;

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getCertificateData() {
        return certificateData;
    }

    public void setCertificateData(String certificateData) {
        this.certificateData = certificateData;
    }
}
