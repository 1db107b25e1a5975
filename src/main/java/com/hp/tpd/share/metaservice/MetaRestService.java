package com.hp.tpd.share.metaservice;

import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The meta service: what the server tells about itself. An application's subclass gives it its
 * path.
 */
public class MetaRestService extends ServerResource {

    /** The API versions that the X-API-Version header may ask for. */
    private static final List<String> API_VERSIONS = Arrays.asList("1");

    /**
     * This method returns the API versions of the server (relation "availableversions").
     *
     * @return the API versions this server serves, as a JSON list.
     */
    @Path("/availableversions")
    @GET
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    @RegisterLinkRelation("availableversions")
    public Response getAvailableVersions() {
        return okResponse(API_VERSIONS);
    }

    /** The server's version: the setting server.version (1.0 when not set). */
    public static String getVersion() {
        return ServerConfig.getValue("server.version", "1.0");
    }
}
