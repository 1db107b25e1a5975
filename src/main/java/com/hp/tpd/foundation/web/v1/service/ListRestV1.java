/*
 * Serves /listservice/lists. A POST there creates a list, and a GET on /lists/{ListUID} returns
 * one list. Both hand the work to a ListLogic module chosen from the X-API-Version header.
 * Creation returns the new id wrapped in a StringValue, together with a location built from the
 * request path.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.interfaces.ListLogic;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.foundation.web.v1.model.lists.ListV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;
import com.hp.tpd.share.web.wrappers.base.StringValue;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST resource representing list services for lists.
 */
@Logged
@NotNeedUserPreferences
@Path("/listservice")
@RegisterService("listservice")
public class ListRestV1 extends ServerResource {
    private static final Logger logger = Logger.getLogger(ListRestV1.class);

    public ListRestV1() throws LogicModuleNotFoundException {
    }

    /**
     * Picks the ListLogic implementation for the requested API version.
     */
    private ListLogic getLogicModule(String apiVersion) throws BaseException {
        // The module is looked up again for every request using the shared prependers, so it
        // always matches that request's version header.
        return getLogicModule(LogicUtil.getLogicPrependers(), apiVersion, ListLogic.class);
    }

    @Path("/lists")
    @POST
    @Consumes({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    @RegisterLinkRelation("createlist")
    public Response createList(@HeaderParam("X-API-Version") String apiVersion,
            JsonActionParameters<ListV1> parameters,
            @Context UriInfo uriInfo) throws BaseException {
        String listId = getLogicModule(apiVersion).createList(uriInfo.getBaseUri(), parameters);
        // The location is the absolute request path plus a slash and the id. For example, a POST
        // to .../listservice/lists that yields id abc points to .../listservice/lists/abc.
        return createdResponse(new StringValue(listId), uriInfo.getAbsolutePath().toString() + "/" + listId);
    }

    @Path("/lists/{ListUID}")
    @GET
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    @RegisterLinkRelation("list")
    public Response getList(@HeaderParam("X-API-Version") String apiVersion,
            @PathParam("ListUID") String listUID,
            @Context UriInfo uriInfo) throws BaseException {
        // ListUID is passed on without any check here, so how an unknown id is reported depends on
        // the logic module.
        ListV1 list = getLogicModule(apiVersion).getList(uriInfo.getBaseUri(), listUID);
        return okResponse(list);
    }
}
