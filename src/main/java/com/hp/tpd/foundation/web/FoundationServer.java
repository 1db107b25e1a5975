package com.hp.tpd.foundation.web;

import com.hp.tpd.foundation.logic.interfaces.TrustedConnectionsLogic;
import com.hp.tpd.foundation.util.LockBoxUpgrade;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.certificate.WebServerKeyStoreManager;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.logger.Logger;

import java.util.UUID;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

/**
 * Upgrades the lockbox, then starts the REST server: {@link FoundationApplication} over HTTPS at
 * https://localhost:&lt;port&gt;/foundation/REST/, with the key and certificate of the web server
 * keystore. The working directory is the server's base directory (its state files); the port is
 * the setting server.port (8443). main also runs the cache statistics job (CacheStatsJob).
 */
public class FoundationServer {

    private static final Logger logger = Logger.getLogger(FoundationServer.class);

    /** The server that start made last. */
    static volatile Server running;

    public static void main(String[] args) throws Exception {
        // made first, so that it hears of the objects of the arrays that start connects again
        CacheStatsJob cacheStats = new CacheStatsJob();
        Server server = null;
        try {
            server = start(ServerConfig.getValueAsInteger("server.port", 8443, 0, 65535));
        } catch (Exception e) {
            logger.error("Cannot start the REST server", e);
            System.exit(1);
        }
        cacheStats.start();
        server.join();
    }

    /**
     * Starts the server on the port (0: a free one) and returns it started.
     */
    public static Server start(int port) throws Exception {
        // the lockbox is brought to the current format before anything reads it
        new LockBoxUpgrade().upgradeToLatest();
        // a local process proves itself with the lockbox's challenge (the LocalChallenge header)
        LockBox<String> lockbox = LockBoxFactory.getInstance("lockbox");
        if (lockbox.get("local_audit_challenge") == null) {
            lockbox.put("local_audit_challenge", UUID.randomUUID().toString());
        }
        // the saved array credentials connect again
        ServerResource.getLogicModule(null, TrustedConnectionsLogic.class).reconnect();
        WebServerKeyStoreManager keyStore = new WebServerKeyStoreManager();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keyStore.getKeyStore());
        ssl.setKeyStorePassword(keyStore.getPassword());
        ssl.setCertAlias(keyStore.getEntryAlias());
        // a client may present a certificate (sessionservice); it is taken when the keystore trusts it
        ssl.setWantClientAuth(true);
        ssl.setTrustStore(keyStore.getKeyStore());

        Server server = new Server();
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(https));
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/foundation");
        ServletHolder rest = context.addServlet(HttpServletDispatcher.class, "/REST/*");
        rest.setInitParameter("javax.ws.rs.Application", FoundationApplication.class.getName());
        rest.setInitParameter("resteasy.servlet.mapping.prefix", "/REST");
        rest.setInitOrder(1);
        server.setHandler(context);
        server.start();
        logger.info("REST server at https://localhost:" + connector.getLocalPort() + "/foundation/REST/");
        return running = server;
    }

    /**
     * Restarts the server that start made last, on the port it serves, so that the lockbox, the
     * keystore and the settings are read anew. It runs in the background, a moment later, so
     * that the request that asks for it is answered first.
     */
    public static void restart() {
        Server server = running;
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        new Thread(() -> {
            try {
                Thread.sleep(500);
                server.stop();
                start(port);
            } catch (Exception e) {
                logger.error("Cannot restart the REST server", e);
            }
        }, "restart").start();
    }
}
