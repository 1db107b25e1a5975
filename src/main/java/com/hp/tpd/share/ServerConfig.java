package com.hp.tpd.share;

import com.hp.tpd.share.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The server's settings and state files. The server's base directory is the working directory:
 * its state files live there, and its settings are the lines of serverconfig.properties there. A
 * system property of the same name overrides a setting.
 */
public class ServerConfig {

    private static final Logger logger = Logger.getLogger(ServerConfig.class);

    public static final String CONFIG_FILE = "serverconfig.properties";

    /**
     * The file of that name in the server's base directory (it may not exist yet).
     */
    public static File getDataFile(String fileName) {
        return new File(System.getProperty("user.dir"), fileName);
    }

    /**
     * The setting key, or defaultValue when it is not set.
     */
    public static String getValue(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        File file = getDataFile(CONFIG_FILE);
        if (file.exists()) {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
                value = settings.getProperty(key);
            } catch (IOException e) {
                logger.error("Cannot read " + file, e);
            }
        }
        return value == null ? defaultValue : value.trim();
    }

    /**
     * Saves the setting in serverconfig.properties: its line is replaced, or added at the end (the
     * file's other lines stay). A system property of the same name still overrides it.
     */
    public static synchronized void setValue(String key, String value) throws IOException {
        File file = getDataFile(CONFIG_FILE);
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
        Pattern setting = Pattern.compile("\\s*" + Pattern.quote(key) + "(\\s*[=:\\s].*)?");
        String line = key + "=" + value.replace("\\", "\\\\");
        lines.replaceAll(old -> setting.matcher(old).matches() ? line : old);
        if (!lines.contains(line)) {
            lines.add(line);
        }
        Files.write(file.toPath(), lines);
    }

    /**
     * The setting key as a number, defaultValue when it is not set or not a number, held to min
     * and max (null: no bound).
     */
    public static int getValueAsInteger(String key, int defaultValue, Integer min, Integer max) {
        int value;
        try {
            value = Integer.parseInt(getValue(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
        if (min != null && value < min) {
            value = min;
        }
        if (max != null && value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Whether single sign-on (the setting sso.enabled, default false) is on: a client certificate
     * logs its user in, and a password login is taken only from the server's own host.
     */
    public static boolean isSSOEnabled() {
        return Boolean.parseBoolean(getValue("sso.enabled", "false"));
    }
}
