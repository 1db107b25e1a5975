/*
 * Keeps lists in a static concurrent map shared by every instance; createList stores each list
 * under a newly generated random UUID, and getList looks it up by that id.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.logic.interfaces.ListLogic;
import com.hp.tpd.foundation.web.v1.model.lists.ListV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The list logic of API version 1: the lists in memory, each under a random id.
 */
public class DeviceListLogicV1 implements ListLogic {

    private static final Map<String, ListV1> lists = new ConcurrentHashMap<String, ListV1>();

    @Override
    public String createList(URI baseUri, JsonActionParameters<ListV1> parameters) throws BaseException {
        ListV1 list = parameters.convert(ListV1.class);
        // Whatever id the converted list carried is overwritten by setId, so the stored id always
        // comes from the server.
        String id = UUID.randomUUID().toString();
        list.setId(id);
        lists.put(id, list);
        return id;
    }

    @Override
    public ListV1 getList(URI baseUri, String listUID) throws BaseException {
        ListV1 list = lists.get(listUID);
        // An unknown id raises the not-found error rather than returning null.
        if (list == null) {
            throw ErrorsUtil.makeObjectNotFound("list", listUID);
        }
        return list;
    }
}
