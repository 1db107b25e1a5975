package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateWrapperV1;
import com.hp.tpd.share.BaseException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * The certificate logic of API version 1.
 */
public class DeviceCertificateLogicV1 {

    /** The certificate as JSON, under the alias (null when it is kept under none). */
    public static CertificateWrapperV1 getCertificateWrapper(String alias, X509Certificate cert) throws BaseException {
        try {
            String fingerprint = HexFormat.ofDelimiter(":").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            return new CertificateWrapperV1(alias, cert.getSubjectX500Principal().getName(),
                    cert.getIssuerX500Principal().getName(), cert.getSerialNumber().toString(16), cert.getNotBefore(),
                    cert.getNotAfter(), fingerprint);
        } catch (GeneralSecurityException e) {
            throw new BaseException(e);
        }
    }
}
