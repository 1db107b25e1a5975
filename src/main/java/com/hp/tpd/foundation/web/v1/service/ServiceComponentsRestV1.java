package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.logic.YukonLogic;
import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.foundation.web.v1.wrappers.yukon.ServiceComponentGetWrapperV1;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Service components are not versioned by header. They are read through the static YukonLogic and
 * built from each request's base URI.
 */
@Path("/rest/service-components")
@Audited
@Logged
@NotNeedUserPreferences
@RegisterService("service-components")
public class ServiceComponentsRestV1 extends ServerResource {

    /**
     * Returns the list of service components on this instance of the REST API.
     *
     * @param uriInfo
     * @return a jaxrs.Response object with a list of service components
     */
    @GET
    @Produces("application/json;charset=UTF-8")
    @RegisterLinkRelation("components")
	public Response getServiceComponents(@Context UriInfo uriInfo) {
		// Wrappers are rebuilt on every request from the base URI the client used.
		List<ServiceComponentGetWrapperV1> wrappers = YukonLogic.getServiceComponentWrappers(uriInfo.getBaseUri());
		return okResponse(wrappers);
    }

    /**
     * Returns the service component with the given UID (if it exists) on this instance of the REST API.
     *
     * @param uid
     * @param uriInfo
     * @return a jaxrs.Response object with the service component
     */
    @Path("/{componentUid}")
    @GET
    @Produces("application/json;charset=UTF-8")
	public Response getServiceComponent(@PathParam("componentUid") String uid, @Context UriInfo uriInfo) {
		// Finding one component builds the full list and scans it, so cost grows with the number
		// of components.
		List<ServiceComponentGetWrapperV1> wrappers = YukonLogic.getServiceComponentWrappers(uriInfo.getBaseUri());
        for (ServiceComponentGetWrapperV1 wrapper : wrappers) {
            // The match is exact and case-sensitive, and the first match wins. A wrapper with a
            // null uid would throw here.
            if (wrapper.getUid().equals(uid)) return okResponse(wrapper);
        }
        // Reached when no wrapper matches, including when the list is empty.
        return statusResponse(Response.Status.NOT_FOUND, "No Service Component found with uid " + uid);
    }
}
