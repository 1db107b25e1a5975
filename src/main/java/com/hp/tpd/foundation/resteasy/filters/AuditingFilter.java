package com.hp.tpd.foundation.resteasy.filters;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.AuditLogger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

/**
 * Writes an audit entry for each request to a resource bound with {@link Audited}: the session
 * (Authorization header), the HTTP method, the resource and path, and the result from the status.
 */
public class AuditingFilter implements ContainerResponseFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        boolean failed = response.getStatus() >= 400;
        AuditLogger.log(request.getUriInfo().getBaseUri(), new AuditEntry("n/a", "n/a",
                request.getHeaderString("Authorization"), request.getMethod(),
                resourceInfo.getResourceClass().getSimpleName(), request.getUriInfo().getPath(),
                failed ? "FAILURE" : "SUCCESS", failed ? "WARNING" : "INFO", resourceInfo.getResourceMethod().getName()));
    }
}
