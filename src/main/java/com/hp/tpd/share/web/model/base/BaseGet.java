package com.hp.tpd.share.web.model.base;

/**
 * The base of the models that GET requests return.
 */
public interface BaseGet {
}
