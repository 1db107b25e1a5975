package com.hp.tpd.foundation.intercomm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The system default preferences, name to value (DefaultPreferences.properties beside this class).
 */
public class DefaultPreferences {

    private static final ConcurrentMap<String, String> defaults = load("DefaultPreferences.properties");

    public static ConcurrentMap<String, String> getDefaultPreferences() {
        return defaults;
    }

    /** The name=value lines of the resource of that name beside this class. */
    static ConcurrentMap<String, String> load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = DefaultPreferences.class.getResourceAsStream(resource)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConcurrentMap<String, String> map = new ConcurrentHashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
