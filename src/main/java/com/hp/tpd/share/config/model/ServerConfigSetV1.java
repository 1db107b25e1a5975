package com.hp.tpd.share.config.model;

/**
 * The settings to change: a flat JSON object of setting names (those of {@link ServerConfigV1})
 * and their new values.
 */
public interface ServerConfigSetV1 {
}
