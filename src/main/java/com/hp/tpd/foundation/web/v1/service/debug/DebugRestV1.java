/*
 * Serves debugging and performance-measurement data over REST under /debugservice. Each handler
 * resolves a DebugLogic for the X-API-Version header via getLogicModule and forwards the request
 * base URI and the raw Authorization header. Read endpoints wrap the returned list with
 * buildResponse, or with buildResponseCsv for CSV, while write endpoints return okResponse with no
 * body. The perf-metrics endpoints make up a session: startperfmetrics opens one for a test class,
 * setperfmetricstestclass switches the class, and endperfmetrics closes it. This class does not
 * check that they are called in that order.
 */
package com.hp.tpd.foundation.web.v1.service.debug;

import com.hp.tpd.foundation.logic.interfaces.DebugLogic;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.foundation.web.v1.model.debug.MetricV1;
import com.hp.tpd.foundation.web.v1.model.debug.PerfMetricsStatusV1;
import com.hp.tpd.foundation.web.v1.model.debug.RestHistoryV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;
import com.hp.tpd.share.resteasy.filters.Logged;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/debugservice")
@Logged
@NotNeedUserPreferences
public class DebugRestV1 extends ServerResource {

	private static final Logger logger = Logger.getLogger(DebugRestV1.class);
	
	public DebugRestV1() throws LogicModuleNotFoundException {

	}

	public DebugLogic getLogicModule(String xApiVersion) throws BaseException {
		return ServerResource.getLogicModule(xApiVersion, DebugLogic.class);
	}

		
	//==================================================================
	// Metric related functions
	//==================================================================

	// ------------------------------------------------------------------
	// Get the current list of metrics
	// REST:  GET  /foundation/REST/debugservice/metrics
	//		Produces :  "application/json;charset=UTF-8"
	// ------------------------------------------------------------------
	@GET
	@Path("metrics")
	@Produces("application/json;charset=UTF-8")
	@Consumes("application/json;charset=UTF-8")
	public Response getMetrics(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@Context UriInfo uriInfo) throws BaseException {


		// The element class and UriInfo go to buildResponse along with the list, so the shared
		// ServerResource helper builds the reply from the request context rather than from the
		// list alone.
		List<MetricV1> metrics = getLogicModule(xApiVersion).getMetrics(uriInfo.getBaseUri(), sessionToken);
		return buildResponse(metrics, MetricV1.class, uriInfo);
	}



	// ------------------------------------------------------------------
	// Gets the metrics as CSV
	// REST:  GET  /foundation/REST/debugservice/metrics
	//		Produces :  "application/csv"
	// ------------------------------------------------------------------
	@GET
	@Path("metrics")
	@Produces("application/csv")
	@Consumes("application/csv")
	public Response getMetricsCsv(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@Context UriInfo uriInfo) throws BaseException {


		// This method shares GET metrics with getMetrics and differs only in @Produces/@Consumes.
		// JAX-RS therefore routes a request here when the client asks for application/csv and to
		// getMetrics for JSON, while both read the same data from the logic module.
		List<MetricV1> metrics = getLogicModule(xApiVersion).getMetrics(uriInfo.getBaseUri(), sessionToken);
		// The seven names are handed to buildResponseCsv in this fixed order. A metric property
		// not listed here is not among the column names the helper receives.
		return buildResponseCsv(metrics, MetricV1.class, uriInfo,new String[]{"name","label","count","totalTime","low","high","average"});
	}


	// ------------------------------------------------------------------
	// Get the current list of perf metrics status
	// REST:  GET  /foundation/REST/debugservice/perfmetricsstatus
	//		Produces :  "application/json;charset=UTF-8"
	// ------------------------------------------------------------------
	@GET
	@Path("perfmetricsstatus")
	@Produces("application/json;charset=UTF-8")
	@Consumes("application/json;charset=UTF-8")
	public Response getPerfMetricsStatus(
			@HeaderParam("X-API-Version") String xApiVersion,
			@HeaderParam("Authorization") String sessionToken,
			@Context UriInfo uriInfo) throws BaseException {


		// Same pattern as getMetrics, but the list holds PerfMetricsStatusV1 entries describing
		// the perf-metrics gathering state reported by the logic module.
		List<PerfMetricsStatusV1> metricsStatus = getLogicModule(xApiVersion).getPerfMetricsStatus(uriInfo.getBaseUri(), sessionToken);
		return buildResponse(metricsStatus, PerfMetricsStatusV1.class, uriInfo);
	}


	// ------------------------------------------------------------------
	// Clear the service metrics.  Returns OK
	// REST:  DELETE  /foundation/REST/debugservice/metrics
	// ------------------------------------------------------------------
	@DELETE
	@Path("metrics")
	public Response clearMetrics(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@Context UriInfo uriInfo) throws BaseException {


		// DELETE carries no body and returns none, which is why this method has no @Produces or
		// @Consumes. Success is reported as a plain okResponse once clearMetrics returns without
		// throwing.
		getLogicModule(xApiVersion).clearMetrics(uriInfo.getBaseUri(), sessionToken);
		return okResponse();
	}


	// ------------------------------------------------------------------
	// Start a new Perf test metrics gathering session
	// REST:  PUT  /foundation/REST/debugservice/startperfmetrics
	// ------------------------------------------------------------------
	@PUT
	@Path("startperfmetrics")
	public Response startNewPerfMetricsTest(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@QueryParam("testclassname") @DefaultValue("unknown") String testClassName,
			@Context UriInfo uriInfo) throws BaseException {


		// When the testclassname query parameter is omitted, JAX-RS substitutes the literal
		// "unknown", so the logic module never gets a null name. For example, PUT startperfmetrics
		// with no query string starts a session for "unknown". Note that testClassName precedes
		// sessionToken in this call, unlike the other DebugLogic calls.
		getLogicModule(xApiVersion).startPerfMetricsTest(uriInfo.getBaseUri(), testClassName, sessionToken);
		return okResponse();
	}


	// ------------------------------------------------------------------
	// set a new Perf metrics gathering current test class
	// REST:  PUT  /foundation/REST/debugservice/setperfmetricstestclass
	// ------------------------------------------------------------------
	@PUT
	@Path("setperfmetricstestclass")
	public Response setPerfMetricsCurrentTestClass(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@QueryParam("testclassname") @DefaultValue("unknown") String testClassName,
			@Context UriInfo uriInfo) throws BaseException {


		// This method uses the same "unknown" default and the same argument order as
		// startPerfMetricsTest. It only renames the class being measured, so later timings fall
		// under the new name within the current session.
		getLogicModule(xApiVersion).setPerfMetricsCurrentTestClass(uriInfo.getBaseUri(), testClassName, sessionToken);
		return okResponse();
	}


	// ------------------------------------------------------------------
	// End the last Perf Metrics Testing session.
	// REST:  PUT  /foundation/REST/debugservice/endperfmetrics
	// ------------------------------------------------------------------
	@PUT
	@Path("endperfmetrics")
	public Response endPerfMetricsTest(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@Context UriInfo uriInfo) throws BaseException {


		// Closes the perf session without taking a class name. Calling it without a prior
		// startperfmetrics is not rejected here; any such check belongs to endPerfMetricsTest.
		getLogicModule(xApiVersion).endPerfMetricsTest(uriInfo.getBaseUri(), sessionToken);
		return okResponse();
	}

	//==================================================================
	// ResourceHistory related functions
	//==================================================================


	// ------------------------------------------------------------------
	// Get the REST history
	// REST:  GET  /foundation/REST/debugservice/resthistory
	// ------------------------------------------------------------------
	@GET
	@Path("resthistory")
	@Produces("application/json;charset=UTF-8")
	@Consumes("application/json;charset=UTF-8")
	public Response getRestHistory(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			@QueryParam("detailed") @DefaultValue("false") Boolean detailed,  
			@Context UriInfo uriInfo) throws BaseException {


		// The detailed query string is converted to a Boolean, with false as the default when the
		// parameter is absent. For example, resthistory?detailed=true passes true, while a bare
		// resthistory passes false.
		List<RestHistoryV1> history = getLogicModule(xApiVersion).getRestHistory(uriInfo.getBaseUri(), sessionToken, detailed);
		return buildResponse(history, RestHistoryV1.class, uriInfo);
	}


	
	
	//------------------------------------------------------------------
	// PUT  /foundation/REST/debugservice/resthistory
	//	 -- Enables REST debugging 
	// ------------------------------------------------------------------
	@PUT
	@Path("resthistory")
	@Produces("application/json;charset=UTF-8")
	@Consumes("application/json;charset=UTF-8")
	public Response enableRestHistory(
			@HeaderParam("X-API-Version") String xApiVersion,		
			@HeaderParam("Authorization") String sessionToken,
			Map<String, Object> parameters,
			@Context UriInfo uriInfo) throws BaseException {


		// The JSON body is bound to an untyped Map and passed through unchanged, so the keys that
		// take effect are decided entirely by enableEnhancedRestHistory. The reply is an empty
		// okResponse even though the method declares a JSON @Produces.
		getLogicModule(xApiVersion).enableEnhancedRestHistory(uriInfo.getBaseUri(), sessionToken, parameters);
		return okResponse();
	}






}
