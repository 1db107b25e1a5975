package com.hp.tpd.foundation.web.v1.model.certificates;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a certificate for one of the server's keys: certificateData, the certificate
 * (PEM), with its private key (PEM) when it is not one of a key the server already holds, and
 * authorityChain, the certificates of the authorities that signed it, nearest first.
 */
public class ServerCertificateSetV1 {

    private String certificateData;

    private List<CertificateSetV1> authorityChain = new ArrayList<CertificateSetV1>();

    public String getCertificateData() {
        return certificateData;
    }

    public void setCertificateData(String certificateData) {
        this.certificateData = certificateData;
    }

    public List<CertificateSetV1> getAuthorityChain() {
        return authorityChain;
    }

    public void setAuthorityChain(List<CertificateSetV1> authorityChain) {
        this.authorityChain = authorityChain;
    }
}
