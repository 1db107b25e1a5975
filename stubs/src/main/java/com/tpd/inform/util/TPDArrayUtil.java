// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// its helpers of Java arrays.
package com.tpd.inform.util;

public class TPDArrayUtil {

    public static boolean nullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
