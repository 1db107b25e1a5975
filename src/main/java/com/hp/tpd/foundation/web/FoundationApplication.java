/*
 * Lists the JAX-RS resource classes and providers that make up the application. getClasses hands
 * back one set, built once when the class loads, each time it is called. FoundationServer names
 * this class as the servlet's javax.ws.rs.Application. HypermediaUtil walks the same set in order
 * and takes the first resource whose registered service and relation match. The order of the list
 * therefore decides which class wins when two classes register the same service.
 */
package com.hp.tpd.foundation.web;

import com.hp.tpd.foundation.web.v1.service.AuditLogRestV1Service;
import com.hp.tpd.foundation.web.v1.service.CollectionViewRestV1;
import com.hp.tpd.foundation.web.v1.service.DiscoveryRestV1;
import com.hp.tpd.foundation.web.v1.service.ListRestV1;
import com.hp.tpd.foundation.web.v1.service.MetaRestService;
import com.hp.tpd.foundation.web.v1.service.RegistrationRestV1Service;
import com.hp.tpd.foundation.web.v1.service.ServiceComponentsRestV1;
import com.hp.tpd.foundation.web.v1.service.PreferencesRestV1;
import com.hp.tpd.foundation.web.v1.service.SessionsRestV1;
import com.hp.tpd.foundation.web.v1.service.YukonInstancesRestV1;
import com.hp.tpd.foundation.web.v1.service.config.ServerConfigRestV1;
import com.hp.tpd.foundation.web.v1.service.debug.DebugRestV1;
import com.hp.tpd.foundation.web.v1.service.certificates.CertificateRestV1;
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

    /**
     * LinkedHashSet keeps the listed order for iteration and holds a class listed twice only once,
     * at its first place. The unmodifiable wrapper stops callers from adding or removing classes
     * through getClasses.
     */
    private static final Set<Class<?>> CLASSES = Collections.unmodifiableSet(new LinkedHashSet<Class<?>>(Arrays.asList(
            // resources (com.hp.tpd.foundation.web.v1.service)
            MetaRestService.class,
            DiscoveryRestV1.class,
            CollectionViewRestV1.class,
            SessionsRestV1.class,
            RegistrationRestV1Service.class,
            YukonInstancesRestV1.class,
            ServiceComponentsRestV1.class,
            AuditLogRestV1Service.class,
            DebugRestV1.class,
            ServerConfigRestV1.class,
            ListRestV1.class,
            PreferencesRestV1.class,
            CertificateRestV1.class,
            TrustedCredentialsRestV1.class,
            // providers (com.hp.tpd.foundation.web)
            FoundationContextResolver.class,
            FoundationExceptionHandler.class,
            FoundationLoggingFilter.class,
            FoundationAuditingFilter.class,
            FoundationResponseFilter.class,
            FoundationPreferencesSessionDataFilter.class)));

    @Override
    public Set<Class<?>> getClasses() {
        // The same set comes back on every call, so creating a new FoundationApplication for each
        // link lookup does not rebuild it. A class that is not listed in CLASSES is not returned
        // here.
        return CLASSES;
    }
}
