/*
 * Checks static helpers of ServerResource without a running server: the Location header of created
 * responses, finding logic modules by interface and version, and the redirect from a collection
 * method to its item method. ProbeLogic and Certificates exist only as lookup targets.
 * Certificates repeats the certificate service's client paths, so the redirect is built from its
 * annotations.
 */
package com.hp.tpd.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.ResteasyUriInfo;
import org.junit.jupiter.api.Test;

/** The rules of ServerResource and of the exception mapping. */
public class FrameworkRulesTest {
    /**
     * Empty interface whose lookup finds the implementation DeviceProbeLogicV1.
     */
    public interface ProbeLogic {
    }

    @Path("/certificateservice")
    static class Certificates {
        @GET
        @Path("client")
        public void all() {
        }

        @GET
        @Path("client/{alias}")
        public void one() {
        }
    }

    /**
     * Asserts the 201 status and returns the Location header as text.
     */
    private static String location(String path, String... ids) {
        Response response = ServerResource.createdResponse("entity", path, ids);
        assertEquals(201, response.getStatus());
        return response.getLocation().toString();
    }

    @Test
    void createdResponseAppendsTheIdsAsPathSegments() {
        // With no ids the path is kept; each id becomes a segment without a doubled slash, and a
        // space and a backslash are percent-encoded.
        assertEquals("https://h/REST/lists/abc", location("https://h/REST/lists/abc"));
        assertEquals("https://h/REST/prefs/u/7", location("https://h/REST/prefs", "u", "7"));
        assertEquals("yukonservice/rest/management-instance/a%20b%5Cc",
                location("yukonservice/rest/management-instance/", "a b\\c"));
    }

    @Test
    void getLogicModuleFindsTheModuleOfTheVersionOrFails() throws Exception {
        ProbeLogic module = ServerResource.getLogicModule(null, ProbeLogic.class);
        assertEquals("com.hp.tpd.foundation.logic.tpd.DeviceProbeLogicV1", module.getClass().getName());
        // The explicit version "1" returns the same instance as the null version.
        assertSame(module, ServerResource.getLogicModule(new String[] { "Shared", "Device" }, "1", ProbeLogic.class));
        // An unknown version fails with a LogicModuleNotFoundException that maps to status 400.
        BaseException e = assertThrows(LogicModuleNotFoundException.class,
                () -> ServerResource.getLogicModule("2", ProbeLogic.class));
        assertEquals(400, e.getHttpStatusCode());
    }

    @Test
    void redirectStringGoesFromTheListToTheItem() {
        // The request URI is the list path "client/"; the redirect appends "a1" in the item
        // method's place.
        ResteasyUriInfo uriInfo = new ResteasyUriInfo("https://h/foundation/REST/certificateservice/client/", "",
                "/foundation/REST");
        assertEquals("https://h/foundation/REST/certificateservice/client/a1",
                ServerResource.getRedirectString(uriInfo, Certificates.class, "all", "one", "a1"));
    }
}
