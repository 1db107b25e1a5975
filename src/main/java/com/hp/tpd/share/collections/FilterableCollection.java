package com.hp.tpd.share.collections;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.chrp.collections.ChrpFilter;
import com.hp.tpd.share.web.wrappers.list.WrappersList;

import java.util.List;

/**
 * A list of items read as type (a model class or interface), which a request's ChrpFilter
 * filters and sorts; its JSON is that of {@link WrappersList}.
 */
public class FilterableCollection<T> extends WrappersList<T> {

    private final Class<T> type;

    public FilterableCollection(List<T> items, Class<T> type) {
        super(items);
        this.type = type;
    }

    /** A new collection of the items that the filter keeps, in its order. */
    public FilterableCollection<T> filter(ChrpFilter filter) throws BaseException {
        return new FilterableCollection<T>(filter.apply(getMembers(), type), type);
    }

    protected Class<T> getType() {
        return type;
    }
}
