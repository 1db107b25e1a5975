package com.hp.tpd.share.web.model.base;

/**
 * The model of a device: its unique id and its name.
 */
public interface DeviceGet extends BaseGet {

    String getUID();

    String getName();
}
