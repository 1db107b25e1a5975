/*
 * Exposes a fixed list of server settings to the local administrator. Reading returns each
 * setting's stored value or its default, and updating writes the supplied values and then reads
 * them all back. Only names in that list are read or written, and restartService hands off to the
 * server.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.ServerConfigLogic;
import com.hp.tpd.foundation.web.FoundationServer;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.config.model.ServerConfigSetV1;
import com.hp.tpd.share.config.model.ServerConfigV1;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server config logic of API version 1: the settings that the server reads
 * (serverconfig.properties, see ServerConfig), each with its default.
 */
public class DeviceServerConfigLogicV1 implements ServerConfigLogic {

    /** A setting and its default. */
    private record Setting(String name, String defaultValue) {
    }

    /**
     * Only these names are read or updated; a parameter for any other name is ignored by
     * updateServerConfig.
     */
    private static final List<Setting> SETTINGS = Arrays.asList(
            new Setting("server.port", "8443"),
            new Setting("server.version", "1.0"),
            new Setting("sso.enabled", "false"),
            new Setting("datastore.stats.interval", "120"),
            new Setting("sr.fromAddress", "sr@example.com"));

    @Override
    public ServerConfigV1 getServerConfig(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        ServerConfigV1 config = new ServerConfigV1();
        for (Setting setting : SETTINGS) {
            config.getSettings().put(setting.name, ServerConfig.getValue(setting.name, setting.defaultValue));
        }
        return config;
    }

    @Override
    public ServerConfigV1 updateServerConfig(URI baseUri, String token,
            JsonActionParameters<ServerConfigSetV1> parameters) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        Map<String, String> changes = new LinkedHashMap<String, String>();
        for (Setting setting : SETTINGS) {
            // A setting absent from the request keeps its value, and a present value is trimmed,
            // so " 9443 " is saved as 9443.
            String value = parameters.getValue(setting.name);
            if (value != null) {
                changes.put(setting.name, value.trim());
            }
        }
        // The values are written one by one; an IOException partway reports 500, and settings
        // written before it stay saved.
        try {
            for (Map.Entry<String, String> change : changes.entrySet()) {
                ServerConfig.setValue(change.getKey(), change.getValue());
            }
        } catch (IOException e) {
            throw new BaseException("Cannot save the settings", 500, e);
        }
        // Reading back returns the values as now stored, with defaults filling any unset setting.
        return getServerConfig(baseUri, token);
    }

    @Override
    public void restartService(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        FoundationServer.restart();
    }
}
