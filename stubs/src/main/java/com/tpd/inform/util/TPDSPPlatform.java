// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// the platform the server runs on. The system properties tpd.sp and tpd.mm (true/false, default
// false) say whether it runs on an array's service processor (SP) or as an MM.
package com.tpd.inform.util;

public class TPDSPPlatform {

    public static boolean isRunningOnSP() {
        return Boolean.getBoolean("tpd.sp");
    }

    public static boolean isRunningOnMM() {
        return Boolean.getBoolean("tpd.mm");
    }
}
