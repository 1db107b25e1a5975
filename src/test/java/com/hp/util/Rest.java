package com.hp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.tpd.foundation.web.FoundationServer;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.tpd.share.web.WebTargetHelper;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.math.BigInteger;
import java.net.URI;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

/**
 * The REST tests' harness: the server as FoundationServer starts it (on a free port), a client of it over HTTPS, the
 * local administrator, calls checked for their status; the certificates and array connections the tests set up.
 */
public class Rest {
    /** The login of the local administrator that localAdmin sets. */
    public static final String ADMIN = "{\"username\":\"admin\",\"password\":\"Adm1n-pass\",\"adminLogin\":true}";
    public static final ObjectMapper mapper = new ObjectMapper();
    public static Server server;
    /** The server's https://localhost:port/foundation/REST/ */
    public static String base;
    public static ResteasyClient client;

    /** The local administrator admin, with the password Adm1n-pass. */
    public static void localAdmin() throws Exception {
        SecurityConfig.setLocalAdminName("admin");
        SecurityConfig.setLocalAdminPassword("admin", "Adm1n-pass");
    }

    /** Starts the server, with the resources added to its dispatcher. */
    public static void start(Class<?>... resources) throws Exception {
        server = FoundationServer.start(0);
        base = "https://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/foundation/REST/";
        for (Class<?> resource : resources) {
            ((HttpServletDispatcher) ((ServletContextHandler) server.getHandler()).getServletHandler().getServlets()[0]
                    .getServlet()).getDispatcher().getRegistry().addPerRequestResource(resource);
        }
    }

    /** Starts the server, and a client trusting the certificates of its key store. */
    public static void open(Class<?>... resources) throws Exception {
        start(resources);
        client = WebTargetHelper.getResteasyClient(URI.create(base), 1, TimeUnit.MINUTES);
    }

    public static void stop() throws Exception {
        client.close();
        server.stop();
    }

    /** The request sent, with json as its body when not null. */
    public static Response send(Invocation.Builder request, String method, String json) {
        return json == null ? request.method(method) : request.method(method, Entity.json(json));
    }

    /** The body of the response, after checking its status. */
    public static String body(Response response, int status) {
        String body = response.readEntity(String.class);
        assertEquals(status, response.getStatus(), body);
        return body;
    }

    /** The body as JSON, null when it is no object or list (empty, or a text). */
    public static JsonNode json(String body) throws Exception {
        return body == null || !body.startsWith("{") && !body.startsWith("[") ? null : mapper.readTree(body);
    }

    /** The JSON body of base + path (or null), after checking its status. */
    public static JsonNode call(String method, String path, String token, String json, int status) throws Exception {
        return json(body(send(client.target(base + path).request().header("Authorization", token), method, json),
                status));
    }

    /** The token of a login with the JSON given. */
    public static String login(String json) throws Exception {
        return call("POST", "sessionservice/sessions", null, json, 201).path("object").path("Authorization").asText();
    }

    /** A certificate of the key, signed by the issuer's (self-signed when null); an authority unless for localhost. */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey signer)
            throws Exception {
        X500Name name = new X500Name(subject);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? name
                : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(
                        System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L), name, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(!subject.contains("localhost")));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(
                "SHA256withRSA").build(signer)));
    }

    /** Connects the array (the lab's stand-in at the address) with the array library, as its user 3paradm; its UID. */
    public static String connect(String name, String address, String host) throws Exception {
        TPDTrustedCredentials cred = new TPDTrustedCredentials(name, address, host, true, null, null, null);
        cred.setUserName("3paradm");
        cred.setPassword(TPDApi.getInstance().getArrayManager().find(cred).getDescription().passwords().get("3paradm"));
        return TPDApi.getInstance().getArrayManager().connect(cred).getUID();
    }
}
