package com.hp.tpd.share.chrp.collections;

/**
 * Comparisons of the values of one column, for {@link SortComparator}.
 */
public class SingleColumnComparator {

    /**
     * Text in alphabetical order whatever its case ("bella" before "Max"), case deciding only
     * between otherwise equal texts; null first.
     */
    public static int compareStrings(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int compared = a.compareToIgnoreCase(b);
        return compared != 0 ? compared : a.compareTo(b);
    }
}
