/*
 * Exposes the server configuration over REST under /configservice: GET config returns the current
 * ServerConfigV1, PUT config applies a ServerConfigSetV1 update and echoes back the config the
 * logic layer returns, and PUT restart asks the logic layer to restart the service. Every handler
 * first resolves a ServerConfigLogic for the request's X-API-Version header through
 * getLogicModule. It then passes the request base URI and the raw Authorization header value
 * straight through, so authentication and the actual work sit in the logic module rather than
 * here.
 */
package com.hp.tpd.foundation.web.v1.service.config;

import com.hp.tpd.foundation.logic.interfaces.ServerConfigLogic;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.config.model.ServerConfigSetV1;
import com.hp.tpd.share.config.model.ServerConfigV1;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.web.annotations.RegisterService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/configservice")
@Logged
@NotNeedUserPreferences
@RegisterService("configservice")
public class ServerConfigRestV1 extends ServerResource {

	private static final Logger logger = Logger.getLogger(ServerConfigRestV1.class);


	public ServerConfigRestV1() throws LogicModuleNotFoundException {

	}

	/**
	 * The module is looked up on every call rather than cached, so requests carrying different
	 * X-API-Version values each get the module matching their own header. A BaseException thrown
	 * by ServerResource.getLogicModule propagates unchanged out of whichever handler called this.
	 */
	public ServerConfigLogic getLogicModule(String xApiVersion) throws BaseException {
		return ServerResource.getLogicModule(xApiVersion, ServerConfigLogic.class);
	}

	//==================================================================
	// Config related functions
	//==================================================================

	// ------------------------------------------------------------------
	// Get the current Server Configs
	// REST:  GET  /foundation/REST/configservice/config
	//		Produces :  "application/json;charset=UTF-8"
	// ------------------------------------------------------------------
	@GET
	@Path("config")
	@Produces("application/json;charset=UTF-8")
	public Response getConfig(
		@HeaderParam("X-API-Version") String xApiVersion,		
		@HeaderParam("Authorization") String sessionToken,
		@Context UriInfo uriInfo) throws BaseException {


		// Only the base URI, not the full request URI, is handed on, and the Authorization header
		// is passed as the session token without any check in this class.
		ServerConfigV1 config = getLogicModule(xApiVersion).getServerConfig(uriInfo.getBaseUri(), sessionToken);
		return okResponse(config);
	}

	// ------------------------------------------------------------------
	// Set new Server Configs for the service
	// REST:  PUT  /foundation/REST/configservice/config
	//		Produce:  "application/json;charset=UTF-8"
	//      Consumes: "application/json;charset=UTF-8"
	// ------------------------------------------------------------------
	@PUT
	@Path("config")
	@Produces("application/json;charset=UTF-8")
	@Consumes("application/json;charset=UTF-8")
	public Response updateConfig(
		@HeaderParam("X-API-Version") String xApiVersion,		
		@HeaderParam("Authorization") String sessionToken,
		@Context UriInfo uriInfo,  
		JsonActionParameters<ServerConfigSetV1> parameters) throws BaseException {

		// The JSON body arrives already bound to JsonActionParameters wrapping ServerConfigSetV1.
		// The client gets back whatever config updateServerConfig returns, not the values it
		// submitted.
		ServerConfigV1 config  = getLogicModule(xApiVersion).updateServerConfig(uriInfo.getBaseUri(),sessionToken, parameters);
		return okResponse(config);
	}

	// ------------------------------------------------------------------
	// Restart the service
	// REST:  PUT  /foundation/REST/configservice/restart
	//		Produces:  "application/json;charset=UTF-8"
	//      Consumes:  "application/json;charset=UTF-8"
	// ------------------------------------------------------------------
	@PUT
	@Path("restart")
	@Produces("application/json;charset=UTF-8")
	@Consumes("application/json;charset=UTF-8")
	public Response restartService(
		@HeaderParam("X-API-Version")
		String xApiVersion,

		@HeaderParam("Authorization")
		String sessionToken,

		@Context
		UriInfo uriInfo)
		throws BaseException {

		// restartService returns nothing, so the reply is okResponse() with no entity even though
		// the method declares a JSON @Produces.
		getLogicModule(xApiVersion).restartService(uriInfo.getBaseUri(),sessionToken);
		return okResponse();
	}


}
