package com.hp.tpd.foundation.web;

import com.hp.tpd.foundation.web.v1.service.CollectionViewRestV1;
import com.hp.tpd.foundation.web.v1.service.DiscoveryRestV1;
import com.hp.tpd.foundation.web.v1.service.MetaRestService;
import com.hp.tpd.foundation.web.v1.service.SessionsRestV1;
import com.hp.tpd.foundation.web.v1.service.TrustedCredentialsRestV1;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The REST application served at /foundation/REST: its resource classes and providers, one a line.
 */
public class FoundationApplication extends Application {

    private static final Set<Class<?>> CLASSES = Collections.unmodifiableSet(new LinkedHashSet<Class<?>>(Arrays.asList(
            // resources (com.hp.tpd.foundation.web.v1.service)
            MetaRestService.class,
            DiscoveryRestV1.class,
            CollectionViewRestV1.class,
            SessionsRestV1.class,
            TrustedCredentialsRestV1.class,
            // providers (com.hp.tpd.foundation.web)
            FoundationContextResolver.class,
            FoundationExceptionHandler.class,
            FoundationLoggingFilter.class,
            FoundationAuditingFilter.class,
            FoundationResponseFilter.class)));

    @Override
    public Set<Class<?>> getClasses() {
        return CLASSES;
    }
}
