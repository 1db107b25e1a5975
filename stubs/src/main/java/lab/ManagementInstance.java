package lab;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the external management instance that registers with the REST server: only its
 * HTTPS endpoint at https://mgmt.example (port 443), with a self-signed certificate of its own
 * (CN=mgmt.example), which the server fetches when the instance registers. The lab makes the key
 * once with keytool and keeps it in target/lab/keys/mgmt.example.p12. Every page answers a line
 * of text naming the host.
 */
public class ManagementInstance implements AutoCloseable {

    static final String HOST = "mgmt.example";

    private static final char[] PASSWORD = "mgmt-lab".toCharArray();

    private final HttpsServer server;

    public static ManagementInstance start(File dir) throws Exception {
        return new ManagementInstance(new File(SshHost.state(dir), "keys/" + HOST + ".p12"));
    }

    private ManagementInstance(File keyFile) throws Exception {
        if (!keyFile.exists()) {
            keyFile.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST + ", O=Lab", "-ext", "san=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", keyFile.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed to make " + keyFile);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = ("management instance " + HOST + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
