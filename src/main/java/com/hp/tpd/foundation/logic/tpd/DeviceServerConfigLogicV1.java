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
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server config logic of API version 1: the settings that the server reads
 * (serverconfig.properties, see ServerConfig), each with its default and the values it takes.
 */
public class DeviceServerConfigLogicV1 implements ServerConfigLogic {

    /**
     * A setting: a whole number from min to max (null: no bound) when min is given, else true or
     * false when its default is, else text.
     */
    private record Setting(String name, String defaultValue, Integer min, Integer max) {
    }

    private static final List<Setting> SETTINGS = Arrays.asList(
            new Setting("server.port", "8443", 0, 65535),
            new Setting("server.version", "1.0", null, null),
            new Setting("session.timeout", "1800", 1, null),
            new Setting("sso.enabled", "false", null, null),
            new Setting("datastore.stats.interval", "120", 60, null),
            new Setting("sr.fromAddress", "sr@example.com", null, null));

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
            String value = parameters.getValue(setting.name);
            if (value != null) {
                check(setting, value.trim());
                changes.put(setting.name, value.trim());
            }
        }
        try {
            for (Map.Entry<String, String> change : changes.entrySet()) {
                ServerConfig.setValue(change.getKey(), change.getValue());
            }
        } catch (IOException e) {
            throw new BaseException("Cannot save the settings", 500, e);
        }
        return getServerConfig(baseUri, token);
    }

    /** A 400 when the value is not one the setting takes. */
    private static void check(Setting setting, String value) throws BaseException {
        boolean bool = setting.defaultValue.matches("true|false");
        if (setting.min == null && !bool) {
            return;
        }
        String takes = bool ? "true or false" : setting.min + ".." + (setting.max == null ? "" : setting.max);
        boolean valid = bool ? value.matches("true|false") : value.matches("-?\\d{1,9}")
                && Integer.parseInt(value) >= setting.min && (setting.max == null || Integer.parseInt(value) <= setting.max);
        if (!valid) {
            throw new BaseException("The value " + value + " of the setting " + setting.name + " is not valid ("
                    + takes + ")", HttpURLConnection.HTTP_BAD_REQUEST)
                    .setExtendedErrorMessage("ServerConfig.invalidValue", value, setting.name, takes);
        }
    }

    @Override
    public void restartService(URI baseUri, String token) throws BaseException {
        SessionCommunicator.checkLocalAdmin(token);
        FoundationServer.restart();
    }
}
