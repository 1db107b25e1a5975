package com.hp.tpd.externalapps.intercomm;

import com.hp.tpd.externalapps.web.v1.model.RecommendedVersionV1;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.web.WebTargetHelper;
import com.hp.tpd.share.web.wrappers.util.WebUtil;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

/**
 * Asks the external applications' store front, on the host of the application at a base URI, for
 * the recommended version of the management console.
 */
public class StoreFrontCommunicator {

    private static final Logger logger = Logger.getLogger(StoreFrontCommunicator.class);

    /**
     * GET /externalapps/REST/storefront/recommendedversion on the base URI's host; the
     * data is unavailable when it cannot be read.
     */
    public static RecommendedVersionV1 getStoreServMCRecommendedVersion(URI baseUri) {
        URI uri = baseUri.resolve("/externalapps/REST/storefront/recommendedversion");
        ResteasyClient client = null;
        try {
            client = WebTargetHelper.getResteasyClient(uri, 30, TimeUnit.SECONDS);
            Response response = client.target(uri).request().get();
            String body = response.readEntity(String.class);
            if (response.getStatus() == 200) {
                return WebUtil.initResolverObjectMapper().readValue(body, RecommendedVersionV1.class);
            }
            logger.info("No recommended version at " + uri + ": " + response.getStatus());
        } catch (Exception e) {
            logger.error("Cannot read the recommended version at " + uri, e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return new RecommendedVersionV1();
    }
}
