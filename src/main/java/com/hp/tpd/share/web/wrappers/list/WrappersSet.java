package com.hp.tpd.share.web.wrappers.list;

import java.util.ArrayList;
import java.util.Set;

/**
 * A set as a JSON body, in the form of {@link WrappersList}, its members in the set's order.
 */
public class WrappersSet<T> extends WrappersList<T> {

    public WrappersSet(Set<T> members) {
        super(new ArrayList<T>(members));
    }
}
