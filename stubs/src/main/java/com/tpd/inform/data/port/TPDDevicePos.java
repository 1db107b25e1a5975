// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// a position in an array (node:slot:port), interned by its builder.
package com.tpd.inform.data.port;

import com.tpd.inform.data.Interner;

public record TPDDevicePos(int node, int slot, int port) {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends Interner<TPDDevicePos> {
    }
}
