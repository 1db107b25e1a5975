/*
 * Declares a resource root at /discoveryservice marked Logged, Audited and NotNeedUserPreferences,
 * with no endpoints of its own.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.resteasy.filters.Logged;

import javax.ws.rs.Path;

@Path("/discoveryservice")
@Logged
@Audited
@NotNeedUserPreferences
public class DiscoveryRestV1 extends ServerResource {

}
