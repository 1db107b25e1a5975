/*
 * Opens the server once for the class with an extra resource that throws a BaseException, and
 * stops it after all tests. Over the shared client it checks four things: the server UUID across a
 * restart, the request line in foundation.log, and the JSON body and audit entry of a failed call.
 * It also runs a second server process on the port already held, which must exit, and checks the
 * hypermedia link to the available versions. All tests share the one running server; the restart
 * test replaces it with a new one.
 */
package com.hp.tpd.foundation.web;

import static com.hp.util.Rest.base;
import static com.hp.util.Rest.client;
import static com.hp.util.Rest.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.util.Rest;
import com.hp.util.Run;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.ResteasyUriInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST server as FoundationServer starts it (on a free port), called over HTTPS. */
class FoundationServerTest {
    /** A resource that fails as resources do, with a BaseException. */
    @Path("/failing")
    @Logged
    @Audited
    public static class FailingResource extends ServerResource {
        @GET
        public Response fail() throws BaseException {
            // Status 403 plus an extended message key with the argument "admin"; the test below
            // expects that key's text, with admin filled in, inside the messages array.
            throw new BaseException("Not the admin", 403).setExtendedErrorMessage("Foundation.0020", "admin");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // FailingResource is passed to Rest.open, so /failing is served alongside the metaservice
        // paths the tests call.
        Rest.open(FailingResource.class);
    }

    @AfterAll
    static void stop() throws Exception {
        Rest.stop();
    }

    /** The response, read (the client has one connection). */
    private static Response get(String path) {
        Response response = client.target(base + path).request().get();
        // Buffering reads the whole body now, so a caller that checks only the status still leaves
        // the entity readable later.
        response.bufferEntity();
        return response;
    }

    @Test
    void serverUuidIsTheSameAfterARestart() throws Exception {
        String uuid = get("metaservice/serveruuid").readEntity(String.class);
        // The shape is 8 hex digits, a hyphen, then 27 hex digits or hyphens: 36 characters in
        // all.
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f-]{27}"), uuid);
        // The running server is stopped and a new one started with the same resource; an equal
        // UUID shows the value is kept across starts.
        server.stop();
        Rest.start(FailingResource.class);
        assertEquals(uuid, get("metaservice/serveruuid").readEntity(String.class));
    }

    @Test
    void loggedRequestIsLogged() throws Exception {
        assertEquals(200, get("metaservice/availableversions").getStatus());
        String log = new String(Files.readAllBytes(Paths.get("foundation.log")));
        // The expected log line is the method, the full URL and the status.
        assertTrue(log.contains("GET " + base + "metaservice/availableversions 200"), log);
    }

    @Test
    void baseExceptionComesBackWithItsStatusAndJsonMessage() throws Exception {
        Response response = get("failing");
        assertEquals(403, response.getStatus());
        assertEquals("application/json", response.getMediaType().toString());
        String body = response.readEntity(String.class);
        assertTrue(body.startsWith("{\"status\":403,\"message\":\"Not the admin\",\"messages\":[{\"message\":"
                + "\"Only the local administrator admin is authorized for this operation.\""), body);
        // The last line of audit.log is taken as this request's entry, so no other audited request
        // may be written between the call and this read.
        List<String> audit = Files.readAllLines(Paths.get("audit.log"));
        String entry = audit.get(audit.size() - 1);
        assertTrue(entry.contains("\"action\":\"GET\"") && entry.contains("\"objectName\":\"/failing\"")
                && entry.contains("\"result\":\"FAILURE\""), entry);
    }

    @Test
    void mainEndsWhenTheServerCannotStart(@TempDir java.nio.file.Path dir) throws Exception {
        // Runs FoundationServer's main in a separate JVM with server.port set to the port this
        // class's server already holds, so binding must fail.
        Run run = Run.java(dir.toFile(), null, "-Dserver.port=" + URI.create(base).getPort(),
                FoundationServer.class.getName());
        assertEquals(1, run.exit, run.out);
        assertTrue(run.out.contains("Failed to bind"), run.out);
    }

    @Test
    void availableVersionsRelationAnswers() throws Exception {
        // The href is built from the request URI of a different service (auditservice), yet it
        // must point to the metaservice path under the same base.
        String href = HypermediaUtil.getLinkRelation("foundation", "metaservice", "availableversions", "",
                new ResteasyUriInfo(base + "auditservice/entries", "", "/foundation/REST"));
        assertEquals(base + "metaservice/availableversions", href);
        Response uuid = get("metaservice/serveruuid");
        // The serveruuid response carries a Link of that relation with the same href.
        assertEquals(href, uuid.getLink("availableversions").getUri().toString());
        // The available versions come back as a JSON array holding only "1".
        assertEquals("[\"1\"]", client.target(href).request().get(String.class));
    }
}
