/*
 * Exercises the certificate service end to end against one server started for the whole class,
 * using an admin token and a viewer token obtained at startup. A test authority made in start
 * signs the certificates that the tests import, so a client that trusts only that authority can
 * check what the server presents. All tests share the running server and its stored certificates,
 * so tests that replace the server certificate delete it at the end to bring back the default
 * CN=localhost one. Requests go through call, which adds the service prefix, writes the body as
 * JSON and checks the status.
 */
package com.hp.tpd.foundation.web.v1.service.certificates;

import static com.hp.util.Rest.ADMIN;
import static com.hp.util.Rest.base;
import static com.hp.util.Rest.cert;
import static com.hp.util.Rest.client;
import static com.hp.util.Rest.login;
import static com.hp.util.Rest.mapper;
import static com.hp.util.Rest.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.certificate.CSRUtils;
import com.hp.util.Rest;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.codehaus.jackson.JsonNode;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The certificate service through the server, as the administrator and as array1's viewer. */
class CertificateRestV1Test {
    /**
     * CSRUtils instance that renders keys and certificates as PEM text for request bodies, and
     * that the last test calls directly for chain checks.
     */
    private static final CSRUtils pem = CSRUtils.getInstance();
    /**
     * Authority key pair made once in start; its private key signs every certificate the tests
     * present as issued by the authority.
     */
    private static KeyPair caKeys;
    /**
     * Authority certificate, signed with its own key and given no issuer certificate.
     */
    private static X509Certificate ca;
    /**
     * Session tokens from login, set once in start and reused by every test.
     */
    private static String admin;
    private static String viewer;

    @BeforeAll
    static void start() throws Exception {
        caKeys = keys();
        ca = cert("CN=Test CA", caKeys.getPublic(), null, caKeys.getPrivate());
        Rest.localAdmin();
        Rest.connect("array1", "203.0.113.52", "array1.example");
        // The client is replaced by one that skips certificate checks before the first login,
        // because the server's initial certificate is not issued by the test authority.
        client = new ResteasyClientBuilder().disableTrustManager().build();
        Rest.start();
        admin = login(ADMIN);
        viewer = login("{\"username\":\"viewer\",\"password\":\"v1ewer\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        Rest.stop();
    }

    /**
     * A fresh RSA pair on each call, at the provider's default size.
     */
    private static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** The JSON body of certificateservice/path (or another service's) after checking its status. */
    private static JsonNode call(String method, String path, String token, Object body, int status) throws Exception {
        // Paths that contain "service/" are sent unchanged, so other services can be reached. For
        // example, "server" becomes "certificateservice/server", while "metaservice/serveruuid"
        // goes as it is. A null body sends no body.
        return Rest.call(method, (path.contains("service/") ? "" : "certificateservice/") + path, token,
                body == null ? null : mapper.writeValueAsString(body), status);
    }

    @Test
    void webServerCertificateIsImportedServedDecodedAndReset() throws Exception {
        // Before the import, the default certificate's issuer is CN=localhost.
        assertEquals("CN=localhost", call("GET", "server", admin, null, 200).path("object").path("issuer").asText());
        KeyPair keys = keys();
        X509Certificate cert = cert("CN=localhost,O=Run", keys.getPublic(), ca, caKeys.getPrivate());
        // certificateData holds the private key PEM followed by the certificate PEM; the authority
        // chain is sent as a list of alias and PEM pairs.
        call("PUT", "server", admin, Map.of("certificateData", pem.toPem(keys.getPrivate()) + pem.toPem(cert),
                "authorityChain", List.of(Map.of("alias", "root", "certificateData", pem.toPem(ca)))), 200);
        // The server is stopped and started again, so the next connection meets the imported key.
        server.stop();
        Rest.start();
        // served after the restart: a client trusting only the authority takes it
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // A keystore must be loaded, here as an empty one, before entries can be set.
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        // This client trusts only the authority, so a 200 shows that the restarted server presents
        // the imported, authority-signed certificate.
        assertEquals(200, new ResteasyClientBuilder().trustStore(trusted).build().target(base + "metaservice/serveruuid")
                .request().get().getStatus());
        JsonNode fields = call("POST", "getcertificatedetails", admin, Map.of("certificateData", pem.toPem(cert)), 200);
        assertTrue(fields.toString().contains("\"application-certIssuer\",\"value\":\"CN=Test CA\""), fields.toString());
        // Deleting the server certificate brings back the default; the chain's "root" alias is
        // then not found among the client certificates.
        call("DELETE", "server", admin, null, 204);
        assertEquals("CN=localhost", call("GET", "server", admin, null, 200).path("object").path("issuer").asText());
        call("GET", "client/root", admin, null, 404);
    }

    @Test
    void mutualCertificateIsReadAndReplaced() throws Exception {
        // A mutual certificate is readable before any replacement.
        call("GET", "tpdmutual", admin, null, 200);
        KeyPair keys = keys();
        // Unlike the server import above, the certificate comes before the key here, so both
        // orders are accepted.
        String data = pem.toPem(cert("CN=mutual", keys.getPublic(), null, keys.getPrivate())) + pem.toPem(keys.getPrivate());
        call("PUT", "tpdmutual", admin, Map.of("certificateData", data), 200);
        assertEquals("CN=mutual", call("GET", "tpdmutual", admin, null, 200).path("object").path("subject").asText());
    }

    /**
     * The same store, list, read and delete steps run for client certificates and array
     * certificates.
     */
    @Test
    void clientAndArrayCertificatesAreStoredListedAndDeleted() throws Exception {
        for (String kind : List.of("client", "array")) {
            // The alias is stored as "Lab1", but the listing and href show "lab1", and the
            // viewer's read of "Lab1" still finds it, so aliases are compared without regard to
            // case.
            call("POST", kind, admin, Map.of("alias", "Lab1", "certificateData", pem.toPem(ca)), 200);
            JsonNode listed = call("GET", kind, admin, null, 200).path("members");
            assertTrue(listed.toString().contains("\"alias\":\"lab1\""), listed.toString());
            assertTrue(listed.findValuesAsText("href").contains(base + "certificateservice/" + kind + "/lab1"));
            assertEquals("CN=Test CA", call("GET", kind + "/Lab1", viewer, null, 200).path("object").path("subject")
                    .asText());
            // A second delete of the same alias gives 404, not 204.
            call("DELETE", kind + "/lab1", admin, null, 204);
            call("GET", kind + "/lab1", admin, null, 404);
            call("DELETE", kind + "/lab1", admin, null, 404);
        }
        // the server's key is no client certificate
        call("GET", "client/webserver", admin, null, 404);
    }

    @Test
    void signingRequestIsOutstandingUntilItsCertificateComes() throws Exception {
        // Removes any request left by an earlier run so that the first read gives 404; the result
        // of delete is ignored when there is no file.
        ServerConfig.getDataFile("etc/csr/server.csr").delete();
        call("GET", "server/getCSR", admin, null, 404);
        JsonNode made = call("POST", "server/generateCSR", admin, Map.of("commonName", "mgmt.example", "organization",
                "Lab", "subjectAltNames", List.of("DNS:mgmt.example", "IP:127.0.0.1")), 200);
        // The first request reports false because nothing was outstanding before it; the read that
        // follows reports the new one as outstanding.
        assertFalse(made.path("outStandingCertFlag").asBoolean());
        JsonNode details = call("GET", "server/getCSR", admin, null, 200);
        assertTrue(details.path("outStandingCertFlag").asBoolean());
        // Subject alternative names come back in the order they were given.
        assertEquals("[\"DNS:mgmt.example\",\"IP:127.0.0.1\"]", details.path("subjectAltNames").toString());
        assertEquals(made.path("csr"), details.path("csr"));
        // a second request reports the outstanding one and keeps it, unless it overrides it
        assertTrue(call("POST", "server/generateCSR", admin, Map.of("commonName", "other"), 200).path(
                "outStandingCertFlag").asBoolean());
        assertEquals("mgmt.example", call("GET", "server/getCSR", admin, null, 200).path("commonName").asText());
        // With overrideStatus set, the outstanding request is replaced by the new one for
        // localhost.
        call("POST", "server/generateCSR", admin, Map.of("commonName", "localhost", "overrideStatus", true), 200);
        String csr = call("GET", "server/getCSR", admin, null, 200).path("csr").asText();
        // The request's public key is read from its PEM, so the authority can issue a certificate
        // for the key the server generated.
        PublicKey key = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) new PEMParser(new StringReader(
                csr)).readObject()).getPublicKey();
        // Only the certificate is sent, with no private key; it is accepted because the server
        // holds the key from the request, after which no request is outstanding.
        call("PUT", "server", admin, Map.of("certificateData", pem.toPem(cert("CN=localhost", key, ca, caKeys
                .getPrivate()))), 200);
        call("GET", "server/getCSR", admin, null, 404);
        call("DELETE", "server", admin, null, 204);
    }

    @Test
    void onlyTheAdminChangesCertificatesAndOnlyWellFormedOnes() throws Exception {
        // The viewer may read the server certificate, but a request with no token gets 401.
        call("GET", "server", viewer, null, 200);
        call("GET", "server", null, null, 401);
        // Every change, and even the details and request reads, is forbidden to the viewer.
        call("POST", "getcertificatedetails", viewer, Map.of("certificateData", pem.toPem(ca)), 403);
        call("POST", "server/generateCSR", viewer, Map.of("commonName", "x"), 403);
        call("GET", "server/getCSR", viewer, null, 403);
        call("DELETE", "server", viewer, null, 403);
        call("POST", "array", viewer, Map.of("alias", "x", "certificateData", pem.toPem(ca)), 403);
        // a malformed certificate, no certificate, a certificate for a key the server does not hold
        String broken = "-----BEGIN CERTIFICATE-----\nAAAAnotacertificate\n-----END CERTIFICATE-----\n";
        call("POST", "client", admin, Map.of("alias", "bad", "certificateData", broken), 400);
        call("POST", "getcertificatedetails", admin, Map.of("certificateData", "hello"), 400);
        // The authority's certificate alone is rejected because its key is not one the server
        // holds.
        call("PUT", "server", admin, Map.of("certificateData", pem.toPem(ca)), 400);
    }

    @Test
    void authorityChainIsSplitVerifiedAndOrdered() throws Exception {
        KeyPair middleKeys = keys();
        X509Certificate middle = cert("CN=Middle", middleKeys.getPublic(), ca, caKeys.getPrivate());
        X509Certificate leaf = cert("CN=localhost", keys().getPublic(), middle, middleKeys.getPrivate());
        // The input is in mixed order; splitting picks the leaf as the server certificate and puts
        // both authorities in a set.
        Map<String, Object> split = pem.splitCertificates(pem.toPem(middle) + pem.toPem(leaf) + pem.toPem(ca));
        assertEquals(pem.toPem(leaf), split.get("server_certificate"));
        assertEquals(Set.of(pem.toPem(ca), pem.toPem(middle)), split.get("ca_certificate"));
        // With a null second argument, the self-signed root counts as an authority and the
        // intermediate does not.
        assertTrue(pem.verifyCertAuthority(ca, null));
        assertFalse(pem.verifyCertAuthority(middle, null));
        // The test relies on this returning normally for the chain leaf, middle, root.
        pem.verifyCertificate(leaf, Set.of(ca), Set.of(middle));
        // The chain map is keyed intermediate first, then root.
        assertEquals(List.of("intermediate1", "root"), List.copyOf(pem.getOrderOfCAChain(Set.of(ca), Set.of(middle))
                .keySet()));
    }
}
