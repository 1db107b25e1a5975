package com.hp.tpd.share.web.wrappers.list;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for lists that requests carry as text.
 */
public class WrappersListUtil {

    /**
     * The items of text split at separator, each trimmed and without its surrounding double
     * quotes ("a", "b" gives a and b); empty items are dropped, and null text gives an empty list.
     */
    public static List<String> asListWithQuotesStripped(String text, String separator) {
        List<String> items = new ArrayList<String>();
        for (String item : StringUtils.splitByWholeSeparator(StringUtils.defaultString(text), separator)) {
            item = StringUtils.strip(item.trim(), "\"");
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }
}
