// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// its text helpers.
package com.tpd.inform.util;

import java.util.StringJoiner;

public class TPDStringUtil {

    /** The bytes as two-digit lower-case hex numbers, comma separated ("0a,1b,ff"). */
    public static String getCSVHexString(byte[] bytes) {
        StringJoiner hex = new StringJoiner(",");
        for (byte b : bytes) {
            hex.add(String.format("%02x", b));
        }
        return hex.toString();
    }
}
