package com.hp.tpd.foundation.web;

import com.hp.tpd.foundation.intercomm.PreferencesCommunicator;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.preferences.PreferenceChangeNotifier;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.resteasy.filters.ClientSessionData;
import com.hp.tpd.share.resteasy.filters.ClientSessionDataStore;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * While a request to a resource that needs user preferences runs, the thread's client session
 * data holds the request's Authorization header and the preferences of the session's user, name
 * to value, as the preferences service lists them. A user's preferences are read again after any
 * preference changed.
 */
public class ClientPreferencesSessionDataFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger logger = Logger.getLogger(ClientPreferencesSessionDataFilter.class);

    /** The preferences read, by user name. */
    private static final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<String, Map<String, String>>();

    static {
        PreferenceChangeNotifier.addListener(userid -> preferences.clear());
    }

    @Override
    public void filter(ContainerRequestContext request) {
        ClientSessionData data = new ClientSessionData();
        ClientSessionDataStore.INSTANCE.setSessionData(data);
        String token = request.getHeaderString("Authorization");
        if (token != null) {
            data.getHeaders().put("Authorization", token);
            try {
                data.getPreferences().putAll(getPreferences(request.getUriInfo().getBaseUri(), token));
            } catch (BaseException e) {
                // the resource refuses the session itself
                logger.info("No user preferences for the request: " + e.getMessage());
            }
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        ClientSessionDataStore.INSTANCE.setSessionData(null);
    }

    private static Map<String, String> getPreferences(URI baseUri, String token) throws BaseException {
        String user = SessionCommunicator.getSessionUserName(baseUri, token);
        Map<String, String> userPreferences = preferences.get(user);
        if (userPreferences == null) {
            userPreferences = new HashMap<String, String>();
            for (PreferenceWrapperV1 pref : PreferencesCommunicator.getPreferences(baseUri, user)) {
                userPreferences.put(pref.getName(), pref.getValue());
            }
            // none: the preferences service could not be read
            if (!userPreferences.isEmpty()) {
                preferences.put(user, userPreferences);
            }
        }
        return userPreferences;
    }
}
