package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.lists.ListV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.net.URI;

/**
 * Lists that clients store to hand on by id.
 */
public interface ListLogic {

    /** Stores the list and returns its new id. */
    String createList(URI baseUri, JsonActionParameters<ListV1> parameters) throws BaseException;

    /** The list of the id (404 when there is none). */
    ListV1 getList(URI baseUri, String listUID) throws BaseException;
}
