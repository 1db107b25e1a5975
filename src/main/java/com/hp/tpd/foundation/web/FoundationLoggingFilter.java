package com.hp.tpd.foundation.web;

import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.resteasy.filters.LoggingFilter;

import javax.ws.rs.ext.Provider;

@Provider
@Logged
public class FoundationLoggingFilter extends LoggingFilter {
}
