package lab;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    private StorageArray(File file) throws IOException {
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
}
