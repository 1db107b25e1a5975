// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the detail of the connection state to an array.
package com.tpd.inform.data.comm;

public enum TPDConnectionDetailState {
    NONE,
    /** The array presented a certificate that is not trusted yet. */
    CERT_VALIDATION_NEEDED,
    /** No array answers at the address. */
    HOST_UNREACHABLE,
    /** The array refused the user name or password. */
    LOGIN_FAILED;

    /** The form the REST views show, e.g. CONNECTION_DETAIL_CERT_VALIDATION_NEEDED. */
    public String toEnumString() {
        return "CONNECTION_DETAIL_" + name();
    }
}
