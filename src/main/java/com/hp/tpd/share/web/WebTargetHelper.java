package com.hp.tpd.share.web;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.certificate.WebServerKeyStoreManager;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

/**
 * REST clients of the local server.
 */
public class WebTargetHelper {

    /**
     * A client for uri that waits at most the timeout for a connection. An https uri is trusted
     * when it presents the certificate of the web server keystore in the working directory (the
     * server's base directory, where the local tools run).
     */
    public static ResteasyClient getResteasyClient(URI uri, long establishConnectionTimeout, TimeUnit unit)
            throws BaseException {
        ResteasyClientBuilder builder = new ResteasyClientBuilder().establishConnectionTimeout(establishConnectionTimeout,
                unit);
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            builder.trustStore(new WebServerKeyStoreManager().getKeyStore());
        }
        return builder.build();
    }
}
