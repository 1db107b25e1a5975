/*
 * Presents a TPDStorageArray as a version-one system summary, reading its UID and name on each
 * call and serializing them as JSON "uid" and "name".
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.share.web.wrappers.base.DeviceGetWrapper;
import com.tpd.inform.data.array.TPDStorageArray;

import org.codehaus.jackson.annotate.JsonProperty;

public class SystemSummaryWrapperV1 extends DeviceGetWrapper implements SystemSummaryV1 {

    public SystemSummaryWrapperV1() {}

    public SystemSummaryWrapperV1(TPDStorageArray apiObject) {
        super(apiObject);
    }

    @Override
    @JsonProperty("uid")
    public String getUID() {
        // Casts the inherited apiObject on every call; any other object type throws
        // ClassCastException here.
        return ((TPDStorageArray) apiObject).getUID();
    }

    @Override
    @JsonProperty("name")
    public String getName() {
        return ((TPDStorageArray) apiObject).getName();
    }

}
