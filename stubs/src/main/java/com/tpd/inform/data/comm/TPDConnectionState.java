// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the state of the connection to an array.
package com.tpd.inform.data.comm;

public enum TPDConnectionState {
    DISCONNECTED,
    CONNECTED;

    /** The form the REST views show, e.g. CONNECTION_CONNECTED. */
    public String toEnumString() {
        return "CONNECTION_" + name();
    }
}
