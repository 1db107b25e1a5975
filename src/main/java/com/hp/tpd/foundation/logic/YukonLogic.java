package com.hp.tpd.foundation.logic;

import com.hp.tpd.foundation.logic.tpd.DeviceCertificateLogicV1;
import com.hp.tpd.foundation.web.FoundationApplication;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.yukon.ServiceComponentGetWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.yukon.YukonInstanceWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.tpd.share.web.annotations.RegisterService;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.UriBuilder;

/**
 * The registration of the one external management instance that may manage this server, kept in
 * memory, and the service components this server offers it. The instance registers with the
 * credentials of this server's local administrator; the certificate its address presents is
 * fetched and kept with the registration.
 */
public class YukonLogic {

    private static final Logger logger = Logger.getLogger(YukonLogic.class);

    private static final int TIMEOUT_MS = 10000;

    /** The registered instance, null for none. */
    private static YukonInstanceWrapperV1 instance;

    /** The certificates fetched from the addresses (qualified base URIs) until they are registered. */
    private static final Map<URI, CertificateWrapperV1> fetched = new ConcurrentHashMap<URI, CertificateWrapperV1>();

    /** The resources of this server that register a service, each with its URI under baseUri. */
    public static List<ServiceComponentGetWrapperV1> getServiceComponentWrappers(URI baseUri) {
        List<ServiceComponentGetWrapperV1> components = new ArrayList<ServiceComponentGetWrapperV1>();
        for (Class<?> resourceClass : new FoundationApplication().getClasses()) {
            RegisterService service = resourceClass.getAnnotation(RegisterService.class);
            if (service != null) {
                components.add(new ServiceComponentGetWrapperV1(service.value(),
                        UriBuilder.fromUri(baseUri).path(resourceClass).build()));
            }
        }
        return components;
    }

    /** The registered instances (none or one), without their credentials. */
    public static synchronized List<YukonInstanceWrapperV1> getYukonInstanceWrappers() {
        return instance == null ? Collections.<YukonInstanceWrapperV1>emptyList()
                : Collections.singletonList(getYukonScrubbedInstance(instance.getUid()));
    }

    /** The registered instance of the uid without its credentials, null when there is none. */
    public static synchronized YukonInstanceWrapperV1 getYukonScrubbedInstance(String uid) {
        if (instance == null || !Objects.equals(instance.getUid(), uid)) {
            return null;
        }
        YukonInstanceWrapperV1 scrubbed = new YukonInstanceWrapperV1();
        scrubbed.setUid(instance.getUid());
        scrubbed.setBaseUri(instance.getBaseUri());
        scrubbed.setCertificate(instance.getCertificate());
        return scrubbed;
    }

    /** True for the local administrator's name and password. */
    public static boolean validateCredentials(String user, String pass) {
        try {
            String admin = SecurityConfig.getLocalAdminName();
            return admin != null && admin.equals(user) && pass != null
                    && pass.equals(SecurityConfig.getLocalAdminPassword(admin));
        } catch (BaseException e) {
            logger.error("Cannot read the local administrator credential", e);
            return false;
        }
    }

    public static synchronized boolean isRegistered() {
        return instance != null;
    }

    public static synchronized String getRegisteredBaseURI() {
        return instance == null ? null : String.valueOf(instance.getBaseUri());
    }

    /**
     * Connects to the address over TLS and keeps the certificate it presents (whoever signed it);
     * false when it cannot be reached or presents none.
     */
    public static boolean extractCertificate(URI qualifiedBaseUri) {
        X509TrustManager acceptAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { acceptAll }, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(qualifiedBaseUri.getHost(), qualifiedBaseUri.getPort()),
                        TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                socket.startHandshake();
                X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                fetched.put(qualifiedBaseUri, DeviceCertificateLogicV1.getCertificateWrapper(null, cert));
                logger.infof("Fetched the certificate of %s: %s", qualifiedBaseUri, cert.getSubjectX500Principal());
                return true;
            }
        } catch (Exception e) {
            logger.infof("Cannot fetch the certificate of %s: %s", qualifiedBaseUri, e);
            return false;
        }
    }

    /** Registers the instance with the certificate fetched from its address; false when one is registered. */
    public static synchronized boolean createYukonInstance(YukonInstanceWrapperV1 yukonInst) {
        if (instance != null) {
            return false;
        }
        yukonInst.setCertificate(fetched.remove(yukonInst.getQualifiedBaseUri()));
        instance = yukonInst;
        logger.infof("Registered the management instance %s at %s", yukonInst.getUid(), yukonInst.getBaseUri());
        return true;
    }

    /** Removes the registration of the uid; false when it is not the registered one. */
    public static synchronized boolean deleteYukonInstance(String uid) {
        if (instance == null || !Objects.equals(instance.getUid(), uid)) {
            return false;
        }
        instance = null;
        logger.infof("Unregistered the management instance %s", uid);
        return true;
    }
}
