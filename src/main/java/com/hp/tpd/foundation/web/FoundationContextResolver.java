package com.hp.tpd.foundation.web;

import com.hp.tpd.share.web.wrappers.util.WebUtil;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * This context resolver defines the specific mapper we want to use for Foundation (the WebUtil one).
 * 
 * 
 */
@Provider
@Produces("application/json;charset=UTF-8")
public class FoundationContextResolver implements ContextResolver<ObjectMapper> {
    private ObjectMapper objectMapper = null;

    public FoundationContextResolver() {
        // Built once per resolver; getContext returns this same mapper for every type.
        objectMapper = WebUtil.initResolverObjectMapper();
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return this.objectMapper;
    }

}
