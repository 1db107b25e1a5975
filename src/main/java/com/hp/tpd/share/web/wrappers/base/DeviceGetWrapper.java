package com.hp.tpd.share.web.wrappers.base;

import com.hp.tpd.share.web.model.base.DeviceGet;

/**
 * The base of the device models: a view of the device object of the array client library
 * (apiObject), whose subclasses read it.
 */
public abstract class DeviceGetWrapper implements DeviceGet {

    protected Object apiObject;

    public DeviceGetWrapper() {
    }

    public DeviceGetWrapper(Object apiObject) {
        this.apiObject = apiObject;
    }
}
