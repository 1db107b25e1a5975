package com.hp.tpd.foundation.web;

import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.foundation.resteasy.filters.AuditingFilter;

import javax.ws.rs.ext.Provider;

/**
 * 
 * Foundation wrapper for the auditing filter, applied to resources marked with {@link Audited}.
 * 
 */
@Provider
@Audited
public class FoundationAuditingFilter extends AuditingFilter {

}
