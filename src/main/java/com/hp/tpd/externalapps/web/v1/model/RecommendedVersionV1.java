package com.hp.tpd.externalapps.web.v1.model;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The store front's recommended version of the management console, with its release notes and
 * installation instructions and when the store front last checked it. Without a version the
 * store front's data is unavailable.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RecommendedVersionV1 {

    private String version;

    private String releaseNotesURI;

    private String installationInstructionsURI;

    private Calendar lastChecked;

    public boolean isDataUnavailable() {
        return version == null;
    }

    /** Whether currentVersion is the recommended version or a later one (numbers compared one by one). */
    public boolean isUpToDate(String currentVersion) {
        String[] current = currentVersion.split("\\D+");
        String[] recommended = version.split("\\D+");
        for (int i = 0; i < Math.max(current.length, recommended.length); i++) {
            long c = i < current.length && !current[i].isEmpty() ? Long.parseLong(current[i]) : 0;
            long r = i < recommended.length && !recommended[i].isEmpty() ? Long.parseLong(recommended[i]) : 0;
            if (c != r) {
                return c > r;
            }
        }
        return true;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseNotesURI() {
        return releaseNotesURI;
    }

    public String getInstallationInstructionsURI() {
        return installationInstructionsURI;
    }

    public Calendar getLastChecked() {
        return lastChecked;
    }
}
