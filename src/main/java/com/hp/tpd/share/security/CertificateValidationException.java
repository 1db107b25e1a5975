package com.hp.tpd.share.security;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;
import com.hp.tpd.share.chrp.errors.MessageLevel;
import com.hp.tpd.share.security.wrappers.CertificateWrapperV1;

/**
 * A server presented a certificate that is not trusted yet. The message (also the extended
 * message) "CERT=&lt;fingerprint&gt;" asks for the certificate, which comes with the exception, to
 * be validated.
 */
public class CertificateValidationException extends BaseException {

    private static final long serialVersionUID = 1L;

    private final CertificateWrapperV1 certificate;

    public CertificateValidationException(String message, int httpStatus, CertificateWrapperV1 certificate) {
        super(message, httpStatus);
        this.certificate = certificate;
        ExtendedErrorMessages messages = new ExtendedErrorMessages();
        messages.addExtendedErrorMessage(message, MessageLevel.ERROR, null);
        setExtendedErrorMessages(messages);
    }

    public CertificateWrapperV1 getCertificate() {
        return certificate;
    }
}
