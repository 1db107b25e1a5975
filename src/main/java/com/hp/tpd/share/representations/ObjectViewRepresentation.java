package com.hp.tpd.share.representations;

import javax.ws.rs.core.UriInfo;

/**
 * The representation of one object of a view (a row of a FilterableViewCollection), in the
 * form of {@link ObjectRepresentation}.
 */
public class ObjectViewRepresentation<T> extends ObjectRepresentation<T> {

    public ObjectViewRepresentation(T object, UriInfo uriInfo) {
        super(object, uriInfo);
    }
}
