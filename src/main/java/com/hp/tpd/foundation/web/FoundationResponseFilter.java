package com.hp.tpd.foundation.web;

import com.hp.tpd.share.resteasy.filters.HypermediaResponseFilter;

import javax.ws.rs.ext.Provider;

/**
 * 
 * Foundation wrapper for response filter
 * 
 *
 */
@Provider
public class FoundationResponseFilter extends HypermediaResponseFilter {

}
