package com.hp.tpd.foundation.web.v1.service.certificates;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.CertificateLogic;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.foundation.web.v1.model.certificates.ServerCertificateSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CSRWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.certificate.CSRUtils;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.representations.ObjectRepresentation;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.sp.SPUsers;
import com.hp.tpd.share.web.annotations.RegisterService;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST API for the certificate service.
 * 
 * 
 */
@Path("/certificateservice")
@Logged
@NotNeedUserPreferences
@RegisterService("certificateservice")
public class CertificateRestV1 extends ServerResource
{
	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger(CertificateRestV1.class);

	/**
	 * Default constructor.
	 * 
	 * @throws LogicModuleNotFoundException
	 *             problems creating the wrapper
	 */
	public CertificateRestV1() throws LogicModuleNotFoundException
	{

	}


	/**
	 * Return the implementation of type CertificateLogic to be used for this request.
	 * 
	 * @param version
	 *            The Api version number
	 * @return <code>CertificateLogic</code> object
	 * @throws BaseException
	 *             Exception while getting the logic
	 */
	public CertificateLogic getLogicModule(final String version) throws BaseException
	{
		// The implementation is chosen for each request from the X-API-Version header value. Every
		// handler calls this first, so a version with no module fails before any certificate work
		// is done.
		return ServerResource.getLogicModule(version, CertificateLogic.class);
	}

	/**
	 * HTTPS issues a request for the web server certificate (Get the web server certificate).
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return WebServerCertificate to a GET request to the HttpsService passing in the user preferences as entity.
	 * @throws BaseException
	 *             On errors.
	 */
	@GET
	@Path("server")
	@Produces("application/json;charset=UTF-8")
	public Response getWebServerCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// This handler makes no session or role check of its own. The token and base URI go
		// straight to the logic module.
		CertificateV1 cert = getLogicModule(apiVersion).getWebServerCertificate(uriInfo.getBaseUri(), sessionToken);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * HTTPS issues a request for the web server certificate (Set the web server certificate).
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * @param params
	 *            A java reference to the JSON parameter supplied by the user.
	 * @return WebServerCertificate to a PUT request to the HttpsService passing in the user preferences as entity.
	 * @throws BaseException
	 *             On errors.
	 */
	@PUT
	@Path("server")
	@Consumes("application/json;charset=UTF-8")
	@Produces("application/json;charset=UTF-8")
	public Response setWebServerCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo,
		final JsonActionParameters<ServerCertificateSetV1> params
	) throws BaseException
	{
		// The raw JSON parameters are handed to the logic module without conversion here. Parsing
		// and validation of the certificate set happen there.
		CertificateV1 cert = getLogicModule(apiVersion).importWebServerCertificate(uriInfo.getBaseUri(), sessionToken, params);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * HTTPS issues a Post for the webserver certificate (Get the Certificate details).
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * @param params
	 *            A java reference to the JSON parameter supplied by the user.
	 * @return the sorted certificate details
	 * @throws BaseException
	 *             On errors.
	 */

	@POST
	@Path("getcertificatedetails")
	@Consumes("application/json;charset=UTF-8")
	@Produces("application/json;charset=UTF-8")
	public Response decodeWebServerCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo,
		final JsonActionParameters<ServerCertificateSetV1> params
	) throws BaseException
	{
		// This endpoint checks the session and admin user itself. Most other handlers in this
		// class just pass the token to the logic module.
		SessionCommunicator.checkSessionToken(sessionToken);
		String user = SessionCommunicator.getSessionUserName(uriInfo.getBaseUri(),sessionToken);
		// Admin-only. The name is compared without regard to case, the same way as in the CSR
		// handlers.
		if (user.equalsIgnoreCase(SPUsers.ADMIN.getName()))
		{
			List<PreferenceWrapperV1> details = getLogicModule(apiVersion).decodeWebServerCertificate(uriInfo.getBaseUri(),
				sessionToken, params);
			// The list from the logic module is sorted in place by the natural ordering of
			// PreferenceWrapperV1. This happens before it is serialized, so clients receive the
			// details in that order.
			Collections.sort(details);
			return buildResponse(details, PreferenceWrapperV1.class, uriInfo);
		}
		else
		{
			// Non-admin callers are rejected, and their user name is included in the message.
			throw ErrorsUtil.makeInvalidAction(("No access permission for '" + user + "'"), null, "The user does not have access to this functionality");
		}
	}

	/**
	 * HTTPS issues a request for the web server certificate (Delete the web server certificate).
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return NoContent
	 * @throws BaseException
	 *             On errors.
	 */
	@DELETE
	@Path("server")
	public Response resetServerCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// Reset returns no body. A successful call yields an empty no-content response instead of
		// the resulting certificate.
		getLogicModule(apiVersion).resetServerCertificate(uriInfo.getBaseUri(), sessionToken);

		return noContentResponse();
	}

	/**
	 * Get the TPD mutual Certificate (returned by the server)
	 *
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return CertificateV1 to a GET request to the HttpsService passing in the user preferences as entity.
	 * @throws BaseException
	 *             On errors.
	 */
	@GET
	@Path("tpdmutual")
	@Produces("application/json;charset=UTF-8")
	public Response getTpdMutualCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// Like the web server certificate read, any access control depends on the logic module
		// receiving the token.
		CertificateV1 cert = getLogicModule(apiVersion).getTpdMutualCertificate(uriInfo.getBaseUri(), sessionToken);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * Set the TPD mutual Certificate (returned by the server)
	 *
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * @param params
	 *            A java reference to the JSON parameter supplied by the user.
	 * @return CertificateV1 to a GET request to the HttpsService passing in the user preferences as entity.
	 * @throws BaseException
	 *             On errors.
	 */
	@PUT
	@Path("tpdmutual")
	@Consumes("application/json;charset=UTF-8")
	@Produces("application/json;charset=UTF-8")
	public Response setTpdMutualCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo,
		final JsonActionParameters<ServerCertificateSetV1> params
	) throws BaseException
	{
		// The import result is returned to the caller, so the response shows the certificate as
		// stored, not as submitted.
		CertificateV1 cert = getLogicModule(apiVersion).importTpdMutualCertificate(uriInfo.getBaseUri(), sessionToken, params);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * Get the client certificates.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return a list of all the client certificates
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@GET
	@Path("client")
	@Produces("application/json;charset=UTF-8")
	public Response getClientCertificates(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// Each returned certificate is changed in place before serialization, so the list from the
		// logic module ends up carrying the added links.
		List<CertificateV1> certs = getLogicModule(apiVersion).getClientCertificates(uriInfo.getBaseUri(), sessionToken);
		for (CertificateV1 cert : certs)
		{
			// The collection URI is rewritten to point at the single-item handler for this alias.
			// For example, alias "a1" gets a self link to client/a1.
			String altPath = getRedirectString(uriInfo, CertificateRestV1.class, "getClientCertificates", "getClientCertificate",
				cert.getAlias());
			// The per-item self link is added before buildResponse. Moving this after the response
			// is built would leave the items without links.
			cert.addLink("self", altPath);
		}
		return buildResponse(certs, CertificateV1.class, uriInfo);
	}

	/**
	 * Get the client certificate.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param alias
	 *            The alias of the certificate.
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return the representation of a single client certificate
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@GET
	@Path("client/{alias}")
	@Produces("application/json;charset=UTF-8")
	public Response getClientCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		@PathParam("alias") final String alias,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// The alias comes straight from the path segment and is passed through unchanged. Lookup
		// and not-found handling belong to the logic module.
		CertificateV1 cert = getLogicModule(apiVersion).getClientCertificate(uriInfo.getBaseUri(), sessionToken, alias);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * Store the client certificate.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * @param params
	 *            A java reference to the JSON parameter supplied by the user.
	 * @return CertificateV1 to a GET request to the HttpsService passing in the user preferences as entity.
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@POST
	@Path("client")
	@Consumes("application/json;charset=UTF-8")
	@Produces("application/json;charset=UTF-8")
	public Response storeClientCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo,
		final JsonActionParameters<CertificateSetV1> params
	) throws BaseException
	{
		// Client certificates use CertificateSetV1, while the server and mutual endpoints use
		// ServerCertificateSetV1.
		CertificateV1 cert = getLogicModule(apiVersion).importClientCertificate(uriInfo.getBaseUri(), sessionToken, params);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * Delete the client certificate.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param alias
	 *            The alias of the certificate.
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return NoContent
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@DELETE
	@Path("client/{alias}")
	public Response deleteClientCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		@PathParam("alias") final String alias,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// The response is the same no-content result whatever the logic module did with the alias,
		// unless it threw.
		getLogicModule(apiVersion).deleteClientCertificate(uriInfo.getBaseUri(), sessionToken, alias);

		return noContentResponse();
	}

	/**
	 * Get the array certificates.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return a list of all the array certificates
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@GET
	@Path("array")
	@Produces("application/json;charset=UTF-8")
	public Response getArrayCertificates(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// Array certificates follow the same pattern as client certificates: fetch all, then add a
		// self link for each alias.
		List<CertificateV1> certs = getLogicModule(apiVersion).getArrayCertificates(uriInfo.getBaseUri(), sessionToken);
		for (CertificateV1 cert : certs)
		{
			// The link targets getArrayCertificate, so it resolves to array/{alias}. It must stay
			// in step with that method's name and path.
			String altPath = getRedirectString(uriInfo, CertificateRestV1.class, "getArrayCertificates", "getArrayCertificate",
				cert.getAlias());
			cert.addLink("self", altPath);
		}

		return buildResponse(certs, CertificateV1.class, uriInfo);

	}

	/**
	 * Get the array certificate.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param alias
	 *            The alias of the certificate.
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return the representation of a single array certificate
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@GET
	@Path("array/{alias}")
	@Produces("application/json;charset=UTF-8")
	public Response getArrayCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		@PathParam("alias") final String alias,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		CertificateV1 cert = getLogicModule(apiVersion).getArrayCertificate(uriInfo.getBaseUri(), sessionToken, alias);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * Store the array certificate.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * @param params
	 *            A java reference to the JSON parameter supplied by the user.
	 * @return CertificateV1 to a GET request to the HttpsService passing in the user preferences as entity.
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@POST
	@Path("array")
	@Consumes("application/json;charset=UTF-8")
	@Produces("application/json;charset=UTF-8")
	public Response storeArrayCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final @Context UriInfo uriInfo,
		final JsonActionParameters<CertificateSetV1> params
	) throws BaseException
	{
		// Imports an array certificate from a CertificateSetV1 body and returns the stored
		// certificate.
		CertificateV1 cert = getLogicModule(apiVersion).importArrayCertificate(uriInfo.getBaseUri(), sessionToken, params);
		ObjectRepresentation<CertificateV1> representation = new ObjectRepresentation<>(cert, uriInfo);

		return okResponse(representation);
	}

	/**
	 * Delete the array certificate.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param alias
	 *            The alias of the certificate.
	 * @param uriInfo
	 *            The Base URI
	 * 
	 * @return NoContent
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	@DELETE
	@Path("array/{alias}")
	public Response deleteArrayCertificate(
		@HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		@PathParam("alias") final String alias,
		final @Context UriInfo uriInfo
	) throws BaseException
	{
		// Deleting an array certificate returns no body. Errors only show up as a BaseException
		// from the logic module.
		getLogicModule(apiVersion).deleteArrayCertificate(uriInfo.getBaseUri(), sessionToken, alias);
		return noContentResponse();
	}
	
	/**
	 * Generate CSR.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param params
	 *            A java reference to the JSON parameter supplied by the user.
	 * @param uriInfo
	 *            The Base URI
	 * @return Response for CSR
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	
	@Path("server/generateCSR")
	@POST
	@Consumes("application/json;charset=UTF-8")
	@Produces("application/json;charset=UTF-8")
	public Response generateCSRRequest(
	    @HeaderParam("X-API-Version") final String apiVersion,
		@HeaderParam("Authorization") final String sessionToken,
		final JsonActionParameters<CSRV1> params,
		final @Context UriInfo uriInfo) throws BaseException
	{		
		// The token is checked before the user name is resolved from it. The admin comparison
		// below therefore only runs for a session that passed this check.
		SessionCommunicator.checkSessionToken(sessionToken);
		String user = SessionCommunicator.getSessionUserName(uriInfo.getBaseUri(), sessionToken);
		// Only the admin user may generate a CSR. The name comparison ignores case, so any casing
		// of the admin name passes.
		if (user.equalsIgnoreCase(SPUsers.ADMIN.getName()))
		{
			String csrData = null;
			CSRV1 csrWrapper = null;

			try 
			{
				// The pending CSR is read from the fixed relative path etc/csr/server.csr. A
				// non-null result means an outstanding request exists, and that decides which
				// branch runs below.
				csrData = CSRUtils.getInstance().readFile("etc/csr/server.csr");
				// The request body is converted only after the file read. If either step throws,
				// the body is never used and the request fails with the status set in the catch.
				csrWrapper = params.convert(CSRWrapperV1.class);
			}
			catch(Exception ex) 
			{
			    // Read failures and conversion failures both end up here as the same 403 error.
			    // The original exception is kept as the cause, and its message goes into the
			    // "Certificate.generateError" extended message.
			    throw new BaseException("Failed to generate certificate", 403, ex).
			        setExtendedErrorMessage("Certificate.generateError", ex.getMessage());
			}
			
			// An outstanding CSR exists and the caller did not ask to override it
			if(csrData != null && !csrWrapper.getOverrideStatus())
			{
			    // No new CSR is generated on this path. The caller's own submitted values come
			    // back with the outstanding flag set, so the client can ask again with override
			    // enabled.
			    csrWrapper.setOutStandingCertFlag(true);
			    return okResponse(csrWrapper);
			}
			else 
			{
			    // This runs when readFile returned null or the caller set the override status. The
			    // logic module's result replaces the submitted wrapper in the response.
			    CSRV1 wrapper = getLogicModule(apiVersion).generateCSR(csrWrapper);
			    return okResponse(wrapper);
			}
			
		}
		else
		{
			// The rejected user name appears in the error text. Any other user gets this error
			// whether or not a CSR exists.
			throw ErrorsUtil.makeInvalidAction(("No access permission for '" + user + "'"), null, "The user does not have access to this functionality");
		}				
		
	}
	
	/**
	 * Get CSR details.
	 * 
	 * @param apiVersion
	 *            the version requested.
	 * @param sessionToken
	 *            Session Token
	 * @param uriInfo
	 *            The Base URI
	 * @return CSRV1 the CSR details
	 * @throws BaseException
	 *             The Base Exception Thrown.
	 */
	
	@Path("server/getCSR")
	@GET
	@Produces("application/json;charset=UTF-8")
	public Response getCSRDetails(
	    	@HeaderParam("X-API-Version") final String apiVersion,
			@HeaderParam("Authorization") final String sessionToken,
			final @Context UriInfo uriInfo)throws BaseException
	{
		
		// Same gate as CSR generation: validate the token, then require the admin user by a
		// case-insensitive name match.
		SessionCommunicator.checkSessionToken(sessionToken);    		
		String user = SessionCommunicator.getSessionUserName(uriInfo.getBaseUri(), sessionToken);
		if (user.equalsIgnoreCase(SPUsers.ADMIN.getName()))
		{
		  // Neither the base URI nor the session token is passed on here. The admin check above is
		  // the only access control this handler applies.
		  CSRV1 wrapper = getLogicModule(apiVersion).getCSRDetails(); 
		  return okResponse(wrapper);
		}
		else
		{
			throw ErrorsUtil.makeInvalidAction(("No access permission for '" + user + "'"), null, "The user does not have access to this functionality");
		}		
	}
	
	
}
