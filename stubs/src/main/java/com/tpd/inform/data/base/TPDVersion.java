// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// a software version, interned by its builder.
package com.tpd.inform.data.base;

import com.tpd.inform.data.Interner;

public record TPDVersion(String version) {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends Interner<TPDVersion> {
    }
}
