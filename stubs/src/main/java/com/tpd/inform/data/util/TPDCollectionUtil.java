// Stand-in for the storage-array client library (com.tpd.inform), which no registry serves:
// its collection helpers.
package com.tpd.inform.data.util;

import java.util.Collection;

public class TPDCollectionUtil {

    public static boolean nullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
