package com.hp.tpd.share.resteasy.filters;

import com.hp.tpd.share.logger.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Logs each request to a resource bound with {@link Logged}: its method, URI, status and time.
 */
public class LoggingFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger logger = Logger.getLogger(LoggingFilter.class);

    private static final String START = LoggingFilter.class.getName() + ".start";

    @Override
    public void filter(ContainerRequestContext request) {
        request.setProperty(START, System.currentTimeMillis());
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Object start = request.getProperty(START);
        long millis = start == null ? 0 : System.currentTimeMillis() - (Long) start;
        logger.infof("%s %s %d (%d ms)", request.getMethod(), request.getUriInfo().getRequestUri(),
                response.getStatus(), millis);
        served(request, response, millis);
    }

    /** Called for each request logged, with its time in milliseconds: a subclass may gather them. */
    protected void served(ContainerRequestContext request, ContainerResponseContext response, long millis) {
    }
}
