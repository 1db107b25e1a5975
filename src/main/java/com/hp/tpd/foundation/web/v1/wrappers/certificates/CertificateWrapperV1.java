package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * An X.509 certificate as JSON: its alias (when it is kept under one), subject, issuer, serial
 * number (hex), validity and SHA-256 fingerprint.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CertificateWrapperV1 extends BaseGetWrapper<CertificateWrapperV1> implements CertificateV1 {

    private final String alias;
    private final String subject;
    private final String issuer;
    private final String serialNumber;
    private final Date validFrom;
    private final Date validTo;
    private final String fingerprint;

    public CertificateWrapperV1(String alias, String subject, String issuer, String serialNumber, Date validFrom,
            Date validTo, String fingerprint) {
        this.alias = alias;
        this.subject = subject;
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.fingerprint = fingerprint;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public int compareTo(CertificateWrapperV1 other) {
        return fingerprint.compareTo(other.fingerprint);
    }
}
