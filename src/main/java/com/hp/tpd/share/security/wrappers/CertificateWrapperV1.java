package com.hp.tpd.share.security.wrappers;

import com.hp.tpd.share.BaseException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The certificate that a server (such as a storage array) presents, as JSON for a user to
 * validate: subject, issuer, serial number (hex), validity and SHA-256 fingerprint.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CertificateWrapperV1 {

    private final String subject;
    private final String issuer;
    private final String serialNumber;
    private final Date validFrom;
    private final Date validTo;
    private final String fingerprint;

    public CertificateWrapperV1(X509Certificate cert) throws BaseException {
        subject = cert.getSubjectX500Principal().getName();
        issuer = cert.getIssuerX500Principal().getName();
        serialNumber = cert.getSerialNumber().toString(16);
        validFrom = cert.getNotBefore();
        validTo = cert.getNotAfter();
        try {
            fingerprint = HexFormat.ofDelimiter(":").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new BaseException(e);
        }
    }

    /** The SHA-256 fingerprint: upper case hex bytes separated by colons. */
    public String getFingerprint() {
        return fingerprint;
    }
}
