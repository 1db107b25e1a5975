// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the users and the LDAP configuration of an array, as its description says
// (user.<name>=<password> <role> <domain>[,<domain>...]; the domain "all" stands for every domain
// that the array's objects and users name).
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.ldap.TPDLdapConfig;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TPDUserManager {

    /** A user of an array: its role and the domains it may reach. */
    public record TPDUser(String name, String role, Set<String> domains) {
    }

    private static final Pattern DOMAIN = Pattern.compile("\\bdomain=(\\S+)");

    /** The user of the array, null when the array has no user of that name. */
    public TPDUser getUser(TPDStorageArray array, String name) {
        Properties props = array.getDescription().props;
        String line = props.getProperty("user." + name);
        if (line == null) {
            return null;
        }
        String[] fields = line.trim().split("\\s+");
        Set<String> domains = new TreeSet<>(Arrays.asList(fields[2].split(",")));
        if (domains.remove("all")) {
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("object.")) {
                    for (Matcher m = DOMAIN.matcher(props.getProperty(key)); m.find();) {
                        domains.add(m.group(1));
                    }
                } else if (key.startsWith("user.")) {
                    domains.addAll(Arrays.asList(props.getProperty(key).trim().split("\\s+")[2].split(",")));
                }
            }
            domains.remove("all");
        }
        return new TPDUser(name, fields[1], domains);
    }

    /** The user of the array when the password is its password, else null. */
    public TPDUser login(TPDStorageArray array, String name, String password) {
        String expected = array.getDescription().passwords().get(name);
        return expected != null && expected.equals(password) ? getUser(array, name) : null;
    }

    /** The array's LDAP configuration, null when LDAP is not configured (no ldap.server). */
    public TPDLdapConfig getLdapConfig(TPDStorageArray array) throws TPDException {
        Properties props = array.getDescription().props;
        if (props.getProperty("ldap.server", "").isBlank()) {
            return null;
        }
        return new TPDLdapConfig(props.getProperty("ldap.twoFactorCertField"));
    }
}
