package com.hp.tpd.foundation.web.v1.model.certificates;

import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateSetWrapperV1;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The parameters of a certificate to trust: the alias to keep it under, and the certificate
 * (PEM).
 */
@JsonDeserialize(as = CertificateSetWrapperV1.class)
public interface CertificateSetV1 {

    String getAlias();

    String getCertificateData();
}
