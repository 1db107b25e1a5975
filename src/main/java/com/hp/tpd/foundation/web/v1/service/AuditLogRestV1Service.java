/*
 * Exposes audit-log REST endpoints under /auditservice and hands each one to an AuditLogLogic
 * module picked for the request from the X-API-Version header. A GET on /entries returns JSON with
 * hypermedia links to the meta service, or CSV limited to the configured audit columns, depending
 * on the negotiated media type. A PUT on /entries records one entry and returns no body. A GET on
 * /tclapi returns TCL API entries for every system, or for one system when a path segment is
 * added. No state is kept between calls, and each method looks up its logic module again.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.server.AuditLogConfig;
import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.interfaces.AuditLogLogic;
import com.hp.tpd.foundation.web.HypermediaUtil;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;
import com.hp.tpd.share.web.model.base.BaseHypermedia;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/auditservice")
@Logged
@NotNeedUserPreferences
@RegisterService("auditservice")
public class AuditLogRestV1Service extends ServerResource {

    public AuditLogRestV1Service() throws LogicModuleNotFoundException {
    }

    /**
     * Picks the AuditLogLogic implementation for the requested API version using the shared
     * prependers.
     */
    private AuditLogLogic getLogicModule(String apiVersion) throws BaseException {
        // The module is looked up on every call and never cached, so each request is served by the
        // module that matches its own version header. A failed lookup reaches the caller as a
        // BaseException.
        return getLogicModule(LogicUtil.getLogicPrependers(), apiVersion, AuditLogLogic.class);
    }

    @Path("/entries")
    @GET
    @Consumes({MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    @Produces({MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    @RegisterLinkRelation("entries")
    public Response getAll(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken,
            @Context UriInfo uriInfo)
            throws BaseException {
        List<AuditEntry> wrappers = getLogicModule(apiVersion).getEntries(uriInfo.getBaseUri(), sessionToken);
        Response response = buildResponse(wrappers, AuditEntry.class, uriInfo);
        // The cast assumes buildResponse wraps the list in a BaseHypermedia entity. The two links
        // below are appended to that same entity object, so they appear in the returned body.
        BaseHypermedia entries = (BaseHypermedia) response.getEntity();
        HypermediaUtil.addLinkRelation("foundation", "metaservice", "buildversion", uriInfo, entries);
        HypermediaUtil.addLinkRelation("foundation", "metaservice", "availableversions", uriInfo, entries);

        return response;
    }
    
    
    /**
     * Uses the same /entries path and GET verb as getAll. JAX-RS picks this method instead when
     * the request's media types are application/csv rather than JSON.
     */
    @Path("/entries")
    @GET
    @Consumes({ "application/csv" })
    @Produces({ "application/csv" })
    @RegisterLinkRelation("entries")

    public Response getAllAsCsv(
            @HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken,
            @Context UriInfo uriInfo)
            throws BaseException {
        List<AuditEntry> wrappers = getLogicModule(apiVersion).getEntries(uriInfo.getBaseUri(), sessionToken);
        // Only the columns listed in AuditLogConfig.auditColumns are written, and no hypermedia
        // links are added, unlike the JSON variant.
        return buildResponseCsv(wrappers, AuditEntry.class, uriInfo, AuditLogConfig.auditColumns);
    }

    @Path("/entries")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Response addEntry(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String userSessionToken,
            @HeaderParam("LocalChallenge") String localChallenge,
            AuditEntry entry, @Context UriInfo uriInfo)
            throws BaseException {
        // The LocalChallenge header is passed on unchanged together with the session token. The
        // response is built by noContentResponse, so no entity is returned.
        getLogicModule(apiVersion).addEntry(uriInfo.getBaseUri(), userSessionToken, localChallenge, entry);
        return noContentResponse();
    }

    /**
     * Gets the TCL API audit entries for all systems.
     */
    @Path("/tclapi")
    @GET
    @Produces({MediaType.APPLICATION_JSON + ";charset=UTF-8"})

    public Response getTclApiAudit(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @Context UriInfo uriInfo) throws Exception {
        List<TclApiEntryV1> wrappers = getLogicModule(apiVersion).getTclApiEntries(uriInfo.getBaseUri(), sessionToken);
        return buildResponse(wrappers, TclApiEntryV1.class, uriInfo);
    }

    /**
     * Gets the TCL API audit entries for the specified system.
     */
    @Path("/tclapi/{SystemIpAddress}")
    @GET
    @Produces({MediaType.APPLICATION_JSON + ";charset=UTF-8"})

    public Response getTclApiAudit(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken,
            @PathParam("SystemIpAddress") String systemIpAddress, @Context UriInfo uriInfo) throws Exception {
        // Overloads the all-systems variant and differs from it only by the extra
        // {SystemIpAddress} path segment. That segment is passed to the logic module as a raw
        // string.
        List<TclApiEntryV1> wrappers =
                getLogicModule(apiVersion).getTclApiEntries(uriInfo.getBaseUri(), sessionToken, systemIpAddress);
        return buildResponse(wrappers, TclApiEntryV1.class, uriInfo);
    }
}
