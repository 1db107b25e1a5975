// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the LDAP parameters of an array, each by the name the array shows it under.
package com.tpd.inform.data.ldap;

public enum TPDLdapParam {
    TWOFACTOR_CERT_FIELD("twoFactorCertField");

    private final String apiName;

    TPDLdapParam(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }
}
