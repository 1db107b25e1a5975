package com.hp.tpd.foundation.intercomm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The examples of the preferences that have some (ExamplePreferences.properties beside this class):
 * preference name to its example values, each a date or time pattern, mapped to the current time
 * written in that pattern.
 */
public class ExamplePreferences {

    private static final ConcurrentMap<String, String> patterns = DefaultPreferences.load("ExamplePreferences.properties");

    public static ConcurrentMap<String, ConcurrentMap<String, String>> getExamplePreferences() {
        Date now = new Date();
        ConcurrentMap<String, ConcurrentMap<String, String>> examples = new ConcurrentHashMap<String, ConcurrentMap<String, String>>();
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            ConcurrentMap<String, String> results = new ConcurrentHashMap<String, String>();
            for (String pattern : entry.getValue().split("\\|")) {
                results.put(pattern, new SimpleDateFormat(pattern).format(now));
            }
            examples.put(entry.getKey(), results);
        }
        return examples;
    }
}
