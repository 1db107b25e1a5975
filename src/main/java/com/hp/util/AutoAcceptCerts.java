/*
 * Logs in to a local REST service with admin credentials to obtain a session token, then sends an
 * empty PUT to the auto-accept endpoint with that token. The two URLs are fixed on port 8443, and
 * getWebTarget replaces that number with the requested port. Each web target comes from
 * WebTargetHelper with a 15-minute connection timeout. A request filter copies headers from the
 * shared ClientSessionDataStore session into every request that does not already carry them. A
 * status other than 201 for the login or 200 for the PUT becomes an Exception that includes the
 * response body.
 */
package com.hp.util;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.resteasy.filters.ClientSessionData;
import com.hp.tpd.share.resteasy.filters.ClientSessionDataStore;
import com.hp.tpd.share.web.WebTargetHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;

/**
 *      This class is used to execute the /trustedservice/autoacceptall end point to avoid
 *      the prompt to accept certificates from the ssl handshake of accessed Storage Systems.
 */
public class AutoAcceptCerts {

    static final String sessionsURI = "https://localhost:8443/foundation/REST/sessionservice/sessions";
    static final String credentialsURI = "https://localhost:8443/foundation/REST/trustedservice/autoacceptall/";

    /**
     * Expects the user and password as arguments, plus an optional port. With fewer than two
     * arguments it prints usage and returns. The third argument is parsed only when exactly three
     * are given, and a non-numeric port throws NumberFormatException.
     */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        if(args.length < 2) {
            System.err.println("AutoAcceptCerts: adminuser adminpassword [port]");
            return;
        }
        if(args.length == 3) {
            port = Integer.parseInt(args[2]);
        }
        autoAcceptAllCerts(args[0], args[1], port);
    }

    public static void autoAcceptAllCerts(String adminUser, String adminPassword, int port) throws Exception {
        // The token must be created first, because the PUT is authorized only by it.
        String sessiontoken = createSessionToken(adminUser, adminPassword, port);
        Response response = put(credentialsURI, port, sessiontoken);
        if (response.getStatus() != 200) {
            String s = response.readEntity(String.class);
            throw new Exception("Failed to accept certificates " + response.getStatus() + "\n\n\t" + s + "\n");
        }
    }

    public static String createSessionToken(String userName,
                                            String password, int port) throws Exception {

        // Builds {"username":...,"password":...,"adminLogin":true} with Jackson, which escapes any
        // quotes in the credentials.
        JsonFactory factory = new JsonFactory();
        StringWriter sw = new StringWriter();
        JsonGenerator jg = factory.createJsonGenerator(sw);

        jg.writeStartObject();
        jg.writeStringField("username", userName);
        jg.writeStringField("password", password);
        jg.writeBooleanField("adminLogin", true);
        jg.writeEndObject();
        jg.close();

        Response post = post(sessionsURI, port, sw.toString());
        // Session creation counts as successful only on 201 Created; any other status ends with
        // the server's error body in the message.
        if (post.getStatus() != 201) {

            String s = post.readEntity(String.class);
            throw new Exception("Failed to create session token " + post.getStatus() + "\n\n\t" + s + "\n");
        }
        String sessionTokenJson = post.readEntity(String.class);
        String sessionToken = parseTokenFromResponse(sessionTokenJson);

        if (sessionToken == null) {
            throw new Exception("Failed to create session token.  Got null");
        }
        return sessionToken;

    }


    /**
     * Parse session token from REST return json object string.
     * <p/>
     * Example json string.
     * {"Authorization":"<session-token>"}
     *
     * @param json object string
     * @return String session token
     */
    private static String parseTokenFromResponse(String json) {

        // 17 is the length of the literal "Authorization":" including its quotes. For
        // {"Authorization":"abc"} idx is 1, the substring starts at 18, and the text up to the
        // next quote is "abc". The match is literal, so there must be no whitespace around the
        // colon. Without it there is no token (null).
        int idx = json.indexOf("\"Authorization\":\"");
        if (idx < 0) return null;
        String tmpToken = json.substring(idx + 17);
        int idx2 = tmpToken.indexOf("\"");
        tmpToken = tmpToken.substring(0, idx2);

        return tmpToken;
    }


    /**
     * The Authorization header is set explicitly here, so the session filter won't add its own
     * Authorization header to this request.
     */
    public static Response put(String url, int port, String sessionToken) throws Exception {
        return getWebTarget(url, port)
                .request()
                .header("Authorization", sessionToken)
                .accept("application/json;charset=UTF-8")
                .put(null);
    }

    private static Response post(String url, int port, String body) throws Exception {

        return getWebTarget(url, port)
                .request()
                .accept("application/json;charset=UTF-8")
                .post(Entity.json(body));
    }

    /**
     * All calls go through this overload, so every request gets the 15-minute connection timeout.
     */
    private static WebTarget getWebTarget(final String url, final int port) throws BaseException {

        final long timeout = 15;
        final TimeUnit timeoutUnit = TimeUnit.MINUTES;
        return getWebTarget(url, port, timeout, timeoutUnit);
    }

    private static WebTarget getWebTarget(
                    String url,
                    final int port,
                    final long timeout,
                    final TimeUnit timeoutUnit) throws BaseException {

        try {
            // Replaces every "8443" in the URL, so port 9443 turns ".../localhost:8443/..." into
            // ".../localhost:9443/...". A malformed result is wrapped in a BaseException.
            url = url.replace("8443", (new Integer(port)).toString());
            return getWebTarget(new URI(url), timeout, timeoutUnit);
        } catch (URISyntaxException e) {
            throw new BaseException(e);
        }

    }

    private static WebTarget getWebTarget(final URI uri,
                                          final long establishConnectionTimeout,
                                          final TimeUnit establishConnectionTimeoutUnit) throws BaseException {

                ResteasyClient resteasyClient = null;

                    resteasyClient = WebTargetHelper.getResteasyClient(uri,
                                    establishConnectionTimeout, establishConnectionTimeoutUnit);

        // The filter runs on every request from this client. It adds each non-null session header
        // whose name is not already present, so headers set on the request itself take precedence.
        return resteasyClient.register(new ClientRequestFilter() {
                @Override
                public void filter(ClientRequestContext request) throws IOException {
                    // obtain HTTP session data
                    ClientSessionData sessionData = ClientSessionDataStore.INSTANCE.getSessionData();
                    // if a session is used, add its headers
                    if (sessionData != null) {
                        // obtain request headers
                        MultivaluedMap<String, Object> requestHeaders = request.getHeaders();
                        // add session headers that are not already in request headers
                        Map<String, String> sessionHeaders = sessionData.getHeaders();
                        for (String name: sessionHeaders.keySet()) {
                            if (!requestHeaders.containsKey(name)) {
                                String value = sessionHeaders.get(name);
                                if (value != null) {
                                    requestHeaders.add(name, value);
                                }
                            }
                        }
                    }
                }
            }).target(uri);
        }
    }
