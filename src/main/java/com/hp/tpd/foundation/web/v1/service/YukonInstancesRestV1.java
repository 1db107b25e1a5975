/*
 * Handles registration of a single instance over REST, with all state reached through static
 * YukonLogic calls. GET lists all instances or fetches one by uid, POST registers one, and DELETE
 * removes one. POST checks in a fixed order: credentials present, uid free of spaces, credentials
 * valid, nothing already registered, certificate fetched from the qualified base URI, then
 * creation. It returns on the first failure.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.logic.YukonLogic;
import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.foundation.web.v1.wrappers.yukon.YukonInstanceWrapperV1;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/yukonservice/rest/management-instance/")
@Audited
@Logged
@RegisterService("management-instance")
public class YukonInstancesRestV1 extends ServerResource
{

  @Path("/")
  @GET
  @Produces("application/json;charset=UTF-8")
  @RegisterLinkRelation("registeredyukon")
  public Response getYukonInstances()
  {
    return okResponse(YukonLogic.getYukonInstanceWrappers());
  }

  @Path("{uid}")
  @GET
  @Produces("application/json;charset=UTF-8")
  public Response getYukonInstances(@PathParam("uid") String uid)
  {
    // A null result is the only not-found signal and is answered with 404.
    YukonInstanceWrapperV1 yukInst = YukonLogic.getYukonScrubbedInstance(uid);
    if (yukInst != null)
    {
      return okResponse(yukInst);
    }
    return statusResponse(Response.Status.NOT_FOUND);
  }

  @POST
  @Consumes("application/json;charset=UTF-8")
  @Produces("application/json;charset=UTF-8")
  public Response createYukonInstance(@Context UriInfo uriInfo, YukonInstanceWrapperV1 yukonInst)
  {

    //Credentials are required for registration
    if (yukonInst.getCredentials() == null) {
        return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                "<b> ERROR:  BAD Syntax. credentials not provided.</b>");
    }

    // Reached only after the credentials null check above has returned for a missing value, so
    // getCredentials is non-null here.
    String user = yukonInst.getCredentials().getUsername();
    String pass = yukonInst.getCredentials().getPassword();

    //Ensure the uid doesn't contain spaces
    String uid = yukonInst.getUid();

    if (uid != null) {
        // Both a literal space and its encoded form are rejected, so "my box" and "my%20box" each
        // get 400. A null uid skips this check.
        boolean containSpaces = (uid.contains(" ") || uid.contains("%20"));
        if (containSpaces) {
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "<b> ERROR:  BAD Syntax. uid cannot contain embedded spaces.</b>");
        }
    }

    //Validate the incoming credentials
    if (YukonLogic.validateCredentials(user, pass)) {
        //Only one yukon instance can be registered at a time
        if (YukonLogic.isRegistered()) {
            // Only one instance may be registered, so the 409 message names the base URI of the
            // one already registered.
            String who = YukonLogic.getRegisteredBaseURI();
            return statusResponse(Response.Status.CONFLICT, "<b> ERROR: Only one registration allowed!  " + who +
                    " is currently registered.</b>");
        }
        // The certificate must be retrieved before the instance is created. On failure, the 400
        // message reports getBaseUri, while the check itself used getQualifiedBaseUri.
        if (YukonLogic.extractCertificate(yukonInst.getQualifiedBaseUri())) {
            if (YukonLogic.createYukonInstance(yukonInst)) {
                // The 201 body is read back by uid after creation, and the location path segment
                // is built from the same uid.
                return createdResponse(YukonLogic.getYukonScrubbedInstance(uid),
                        "yukonservice/rest/management-instance/",
                        new String[] {yukonInst.getUid()});
            } else {
                // A false result from creation yields 409 with no message.
                return statusResponse(Response.Status.CONFLICT);
            }
        } else {
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "<b> ERROR:  Unable to either connect to and/or retrieve ssl certificate from " + yukonInst
                            .getBaseUri().toASCIIString() + " - Please make sure this address is accessible and that " +
                            "it is providing an SSL certificate.</b>");
        }
    } else {
        // Invalid credentials get 403 before any registration state is checked.
        return statusResponse(Response.Status.FORBIDDEN);
    }
  }

  @Path("{uid}")
  @DELETE
  public Response deleteYukonInstance(@PathParam("uid") String uid)
  {

    // No lookup is made first, so an unknown uid also gets 204 unless deleteYukonInstance throws.
    YukonLogic.deleteYukonInstance(uid);
    return noContentResponse();
  }

}
