package com.hp.tpd.foundation.web;

import javax.ws.rs.ext.Provider;

/**
 * 
 * Foundation wrapper for the client preferences session data filter, applied where user preferences are needed.
 * 
 */
@Provider
@NeedUserPreferences
public class FoundationPreferencesSessionDataFilter extends ClientPreferencesSessionDataFilter {

}
