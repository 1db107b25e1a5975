package com.hp.tpd.foundation.logic;

import com.hp.tpd.share.BaseException;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the logic modules.
 */
public class LogicUtil {

    /**
     * The class name prefixes under which ServerResource.getLogicModule looks for a logic
     * module's implementation, in order.
     */
    public static String[] getLogicPrependers() {
        return new String[] { "Device" };
    }

    /** A 400 unless the name is one word (not empty, no white space). */
    public static void validateAdminUsername(String name) throws BaseException {
        if (!name.matches("\\S+")) {
            throw new BaseException("Invalid administrator name " + name, HttpURLConnection.HTTP_BAD_REQUEST)
                    .setExtendedErrorMessage("Trusted.invalidAdminName", name);
        }
    }

    /** A 400 when no password is given (null or empty). */
    public static void validateCredential(String password) throws BaseException {
        if (password == null || password.isEmpty()) {
            throw new BaseException("Valid password must be provided", HttpURLConnection.HTTP_BAD_REQUEST)
                    .setExtendedErrorMessage("Foundation.0034");
        }
    }

    /**
     * The user name that a certificate's subject DN gives by the wanted fields: each comma
     * separated item is a field ATTR=pattern, where * stands for any text, which goes into the
     * name. Each item must match one field of the DN whole, else the result is null. For example
     * "CN=*@corp.example" on "CN=jdoe@corp.example, O=Org" gives "jdoe".
     */
    public static String parseUsernameFromSubject(String subjectDN, String certObjectAttr) {
        StringBuilder userName = new StringBuilder();
        for (String want : certObjectAttr.split(",")) {
            Pattern pattern = Pattern.compile(Pattern.quote(want.trim()).replace("*", "\\E(.*)\\Q"));
            Matcher found = null;
            for (String field : subjectDN.split(",")) {
                Matcher matcher = pattern.matcher(field.trim());
                if (found == null && matcher.matches()) {
                    found = matcher;
                }
            }
            if (found == null) {
                return null;
            }
            for (int group = 1; group <= found.groupCount(); group++) {
                userName.append(found.group(group));
            }
        }
        return userName.toString();
    }
}
