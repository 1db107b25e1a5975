// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the state of the connection to an array.
package com.tpd.inform.data.comm;

public enum TPDConnectionState {
    DISCONNECTED,
    CONNECTED
}
