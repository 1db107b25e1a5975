package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.config.model.ServerConfigSetV1;
import com.hp.tpd.share.config.model.ServerConfigV1;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.net.URI;

/**
 * The server's settings (serverconfig.properties) and the restart of the service. For the local
 * administrator only.
 */
public interface ServerConfigLogic {

    ServerConfigV1 getServerConfig(URI baseUri, String token) throws BaseException;

    /** Saves the settings given (a value out of its range is a 400) and returns them all. */
    ServerConfigV1 updateServerConfig(URI baseUri, String token, JsonActionParameters<ServerConfigSetV1> parameters)
            throws BaseException;

    void restartService(URI baseUri, String token) throws BaseException;
}
