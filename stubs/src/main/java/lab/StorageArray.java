package lab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The description of one storage array, a stand-in device: stubs/lab/arrays/&lt;name&gt;.properties
 * (its format is told in array1.properties). The lab's SSH CLI and the server-side library
 * com.tpd.inform read arrays through this class; the raw settings are in props.
 */
public class StorageArray {

    /** One event of the array's log; at is its time in seconds after the lab starts. */
    public record Event(int number, long at, String severity, String type, String message) {
    }

    public final String name;
    public final List<String> addresses;
    public final String version;
    public final Properties props = new Properties();
    private final File dataDir;

    private StorageArray(File file) throws IOException {
        dataDir = file.getAbsoluteFile().getParentFile().getParentFile();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        name = props.getProperty("name");
        addresses = Arrays.asList(props.getProperty("addresses").trim().split("\\s+"));
        version = props.getProperty("version");
    }

    /** Every array described under dataDir/arrays, by name. */
    public static List<StorageArray> all(File dataDir) throws IOException {
        File[] files = new File(dataDir, "arrays").listFiles((dir, n) -> n.endsWith(".properties"));
        Arrays.sort(files);
        List<StorageArray> arrays = new ArrayList<>();
        for (File file : files) {
            arrays.add(new StorageArray(file));
        }
        return arrays;
    }

    /** The array that answers at the address (one of its host names or literal addresses), null if none. */
    public static StorageArray find(File dataDir, String address) throws IOException {
        for (StorageArray array : all(dataDir)) {
            if (array.addresses.contains(address)) {
                return array;
            }
        }
        return null;
    }

    /** User name to password. */
    public Map<String, String> passwords() {
        Map<String, String> users = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                users.put(key.substring(5), props.getProperty(key).split("\\s+")[0]);
            }
        }
        return users;
    }

    /** The events in order of their numbers. */
    public List<Event> events() {
        List<Event> events = new ArrayList<>();
        String line;
        for (int n = 1; (line = props.getProperty("event." + n)) != null; n++) {
            String[] f = line.trim().split("\\s+", 4);
            events.add(new Event(n, Long.parseLong(f[0]), f[1], f[2], f[3]));
        }
        return events;
    }

    /**
     * The array's TLS certificate, self-signed from its certificate.* settings: made once with the
     * JDK's keytool and kept in target/lab/arrays/&lt;name&gt;.p12 beside the lab's other state.
     */
    public X509Certificate certificate() throws IOException {
        File store = new File(dataDir.getParentFile().getParentFile(), "target/lab/arrays/" + name + ".p12");
        char[] password = "lab-array".toCharArray();
        synchronized (StorageArray.class) {
            if (!store.exists()) {
                store.getParentFile().mkdirs();
                File made = new File(store + "." + ProcessHandle.current().pid());
                List<String> keytool = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-keyalg", "RSA", "-alias", name, "-storetype", "PKCS12",
                        "-dname", props.getProperty("certificate.subject"),
                        "-validity", props.getProperty("certificate.validityDays"),
                        "-keystore", made.getPath(), "-storepass", new String(password)));
                if (!props.getProperty("certificate.san", "").isBlank()) {
                    keytool.addAll(Arrays.asList("-ext", "SAN=" + props.getProperty("certificate.san").trim()));
                }
                Process process = new ProcessBuilder(keytool).redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    if (process.waitFor() != 0) {
                        throw new IOException("keytool failed: " + output);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                try {
                    Files.move(made.toPath(), store.toPath());
                } catch (FileAlreadyExistsException e) {
                    // another process made it first: its certificate is the array's
                    made.delete();
                }
            }
        }
        try (InputStream in = Files.newInputStream(store.toPath())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            return (X509Certificate) keys.getCertificate(name);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
