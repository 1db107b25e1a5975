// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the LDAP configuration of an array.
package com.tpd.inform.data.ldap;

public class TPDLdapConfig {

    private final String twoFactorCertField;

    public TPDLdapConfig(String twoFactorCertField) {
        this.twoFactorCertField = twoFactorCertField;
    }

    /** Which field of a client certificate names the user: subject[:attributes] or subjectAlt[:type]. */
    public String getTwoFactorCertField() {
        return twoFactorCertField;
    }
}
