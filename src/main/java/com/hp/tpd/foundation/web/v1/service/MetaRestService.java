/*
 * Extends the shared meta service with a plain-text endpoint that reports this server's UUID.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.server.ServerUuid;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Implements RESTful web services for meta services.
 *
 */
@Path("/metaservice")
@Logged
@NotNeedUserPreferences
@RegisterService("metaservice")
public class MetaRestService extends com.hp.tpd.share.metaservice.MetaRestService {

    /**
     * This method returns the server uuid
     *
     * @return The server UUID.
     */

    @Path("/serveruuid")
    @GET
    @Produces( { MediaType.TEXT_PLAIN })
    @RegisterLinkRelation("buildversion")
    public Response getServerUuid() throws BaseException {
        String uuid = ServerUuid.getServerUuid();

        // isEmpty treats both null and the empty string as failure and answers 500 with a message
        // rather than a 200 with an empty body. The buildversion relation registered above has the
        // same name as the one the audit entries response links to.
        if (StringUtils.isEmpty(uuid)) {
            return statusResponse(500, "Failed to get server uuid");
        }
        return okResponse(uuid);
    }

}
