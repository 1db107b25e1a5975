/*
 * Fetches a user's or the global preferences from the preferences service over REST and searches
 * them by name. getPreferences sends a GET carrying the calling thread's session headers, reads
 * the JSON "members" array into PreferenceWrapperV1 objects, and never throws: it logs and returns
 * what it has. getPreferenceValue then looks up one name in that list.
 */
package com.hp.tpd.foundation.intercomm;

import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.resteasy.filters.ClientSessionData;
import com.hp.tpd.share.resteasy.filters.ClientSessionDataStore;
import com.hp.tpd.share.web.WebTargetHelper;
import com.hp.tpd.share.web.wrappers.util.WebUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;

/**
 * Reads preferences from the preferences service of the application at a base URI.
 */
public class PreferencesCommunicator {

    private static final Logger logger = Logger.getLogger(PreferencesCommunicator.class);

    private static final ObjectMapper mapper = WebUtil.initResolverObjectMapper();

    /**
     * The preferences of the user (or of "globalprefs-", the global ones): GET
     * preferencesservice/{userid}/preferences, with the headers of the thread's client session.
     * None when they cannot be read.
     */
    public static List<PreferenceWrapperV1> getPreferences(URI baseUri, String userid) {
        List<PreferenceWrapperV1> prefs = new ArrayList<PreferenceWrapperV1>();
        URI uri = baseUri.resolve("preferencesservice/" + URLEncoder.encode(userid, StandardCharsets.UTF_8) + "/preferences");
        ResteasyClient client = null;
        try {
            client = WebTargetHelper.getResteasyClient(uri, 30, TimeUnit.SECONDS);
            Invocation.Builder request = client.target(uri).request();
            // Null when the thread has no client session, and the request is then sent without
            // those headers.
            ClientSessionData session = ClientSessionDataStore.INSTANCE.getSessionData();
            if (session != null) {
                for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            Response response = request.get();
            String body = response.readEntity(String.class);
            if (response.getStatus() != 200) {
                logger.info("No preferences at " + uri + ": " + response.getStatus());
                return prefs;
            }
            // path() returns a missing node when "members" is absent, and iterating it yields
            // nothing, so such a body gives an empty list. If one member fails to convert, the
            // catch below returns the members added before it.
            for (JsonNode member : mapper.readTree(body).path("members")) {
                prefs.add(mapper.readValue(member, PreferenceWrapperV1.class));
            }
        } catch (Exception e) {
            logger.error("Cannot read the preferences at " + uri, e);
        } finally {
            // Runs on every path, including the early return for a non-200 status, so the client
            // is always released.
            if (client != null) {
                client.close();
            }
        }
        return prefs;
    }

    /** The value of the preference of that name, null when there is none. */
    public static String getPreferenceValue(List<PreferenceWrapperV1> prefs, String name) {
        // With duplicate names, the first match in list order wins; name must not be null.
        for (PreferenceWrapperV1 pref : prefs) {
            if (name.equals(pref.getName())) {
                return pref.getValue();
            }
        }
        return null;
    }
}
