package com.hp.tpd.logic.util;

import com.tpd.inform.api.TPDApi;
import com.tpd.inform.data.array.TPDStorageArray;

/**
 * Helpers about the storage systems.
 */
public class SystemUtil {

    /** The connected array of the WWN, null when there is none. */
    public static TPDStorageArray getStorageArray(String systemWWN) {
        return TPDApi.getInstance().getArrayManager().getArray(systemWWN);
    }
}
