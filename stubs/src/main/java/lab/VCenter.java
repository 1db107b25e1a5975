/*
 * Serves an in-memory vCenter inventory over SOAP: handle parses each request, call checks the
 * session and dispatches through invoke, and xml writes the reply, while write dumps the inventory
 * after each change to it. Unlike a real vCenter, each *_Task operation runs to its end inside the
 * request, so the Task it returns is already in success or error state. Any operation missing from
 * invoke's switch faults with NotImplemented.
 */
package lab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for a VMware vCenter server: its SOAP SDK at https://HOST/sdk, as the vijava library
 * speaks it. A small generic engine: managed objects with properties, read from the data file
 * vcenter/HOST.txt under the lab folder and changed in memory by the tasks. RetrieveProperties
 * follows the object, traversal and property specs it is sent; each *_Task operation makes a Task
 * (start and complete times, listed in its entity's recentTask). After each task the inventory is
 * written, in the data file's format, to target/lab/vcenter/HOST.txt, and the task to the lab's log.
 * <p>
 * Data file: one managed object a line, {@code Type id property=value ...}; a value is a word or
 * "text", {@code @id} (a reference), {@code [a, b]} (a list), {@code Type{field=value, ...}} (a data
 * object), true/false, a whole number, or a time {@code now-10m} (before the lab's start; s, m, h,
 * d). A Folder's childEntity is every entity whose parent it is. {@code login USER PASSWORD} lines
 * give the logins; {@code dhcp 127.0.0.50-59} the guest addresses a powered-on VM without one gets.
 * <p>
 * A VM's console data object ({@code console=Guest{...}}, not a property of the API: never sent unless
 * asked) is the state of its guest, which lab.SimulatorLab's consoles read and change: clones copy
 * it, snapshots keep it and reverts bring it back. A clone's network cards get MAC addresses of
 * their own.
 * <p>
 * The key and certificate for HOST are made once with keytool (target/lab/vcenter/HOST.p12), and
 * the certificate is put in target/lab/truststore.p12, which runs name as javax.net.ssl.trustStore.
 */
public class VCenter implements AutoCloseable {

    private static final String SOAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** The types that a type is also (besides ManagedEntity, which every object with a name is). */
    private static final Map<String, String> SUPER = Map.of("ClusterComputeResource", "ComputeResource");

    /** A data object of the API: its type and its fields. */
    static final class Data {
        final String type;
        final Map<String, Object> fields = new LinkedHashMap<>();

        Data(String type, Object... pairs) {
            this.type = type;
            for (int i = 0; i < pairs.length; i += 2) {
                fields.put((String) pairs[i], pairs[i + 1]);
            }
        }
    }

    /** A reference to a managed object. */
    record Ref(String id) {
    }

    /** A value of any type (a DynamicProperty's val): written with its type. */
    record Any(Object value) {
    }

    /** A managed object: its type, id and properties. */
    static final class Mo {
        final String type;
        final String id;
        final Map<String, Object> props = new LinkedHashMap<>();

        Mo(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    /** A fault of the API: its type and message. */
    static final class Fault extends Exception {
        final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private interface Work {
        Object run() throws Fault;
    }

    private final String host;
    private final Instant started = Instant.now();
    final Map<String, Mo> mos = new LinkedHashMap<>();
    /** The destroyed objects, which the tasks still name. */
    private final Map<String, Mo> destroyed = new HashMap<>();
    private final Map<String, String> logins = new HashMap<>();
    private final List<String> dhcp = new ArrayList<>();
    /** Session cookie to user (null until Login). */
    private final Map<String, String> sessions = new HashMap<>();
    private final File dump;
    private final HttpsServer server;
    private int next = 1000;

    /** Serves vcenter/HOST.txt of the lab folder dataDir at https://HOST:port/sdk. */
    public static VCenter start(File dataDir, String host, int port) throws Exception {
        return new VCenter(dataDir, host, port);
    }

    private VCenter(File dataDir, String host, int port) throws Exception {
        this.host = host;
        for (String line : Files.readAllLines(new File(dataDir, "vcenter/" + host + ".txt").toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                read(new Parser(line.strip()));
            }
        }
        File state = new File(SshHost.state(dataDir), "vcenter");
        state.mkdirs();
        dump = new File(state, host + ".txt");
        write();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl(state, host)));
        server.createContext("/sdk", this::handle);
        server.start();
    }

    private void read(Parser p) throws Fault {
        String word = p.word();
        if (word.equals("login")) {
            logins.put(p.word(), p.word());
        } else if (word.equals("dhcp")) {
            String[] range = p.word().split("-");
            String net = range[0].substring(0, range[0].lastIndexOf('.') + 1);
            for (int a = Integer.parseInt(range[0].substring(net.length())); a <= Integer.parseInt(range[1]); a++) {
                dhcp.add(net + a);
            }
        } else {
            Mo mo = add(word, p.word());
            while (p.more()) {
                String key = p.word();
                p.expect('=');
                mo.props.put(key, p.value());
            }
        }
    }

    /** The key (made once) and an SSL context for host; its certificate goes in the runs' trust store. */
    private static SSLContext ssl(File state, String host) throws Exception {
        File keys = new File(state, host + ".p12");
        if (!keys.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", host,
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity",
                    "3650", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed for " + host);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD);
        }
        synchronized (VCenter.class) {
            File trusted = new File(state.getParentFile(), "truststore.p12");
            KeyStore trust = KeyStore.getInstance("PKCS12");
            if (trusted.exists()) {
                try (InputStream in = new FileInputStream(trusted)) {
                    trust.load(in, PASSWORD);
                }
            } else {
                trust.load(null, null);
            }
            trust.setCertificateEntry(host, ks.getCertificate(host));
            try (OutputStream out = new FileOutputStream(trusted)) {
                trust.store(out, PASSWORD);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The boot time of the powered-on VM whose guest has address, else null. */
    public synchronized Instant bootTime(String address) {
        for (Mo mo : mos.values()) {
            List<?> nics = get(mo, "guest.net") instanceof List<?> l ? l : List.of();
            for (Object nic : nics) {
                if (((Data) nic).fields.get("ipAddress") instanceof List<?> ips && ips.contains(address)
                        && "poweredOn".equals(get(mo, "runtime.powerState"))) {
                    return (Instant) get(mo, "runtime.bootTime");
                }
            }
        }
        return null;
    }

    /** The addresses of the dhcp line. */
    public List<String> addresses() {
        return dhcp;
    }

    private void handle(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? "vmware_soap_session=\"" + UUID.randomUUID() + "\"" : cookie.split(";")[0];
        if (cookie == null) {
            ex.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly; Secure;");
        }
        String reply;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element body = child(dbf.newDocumentBuilder().parse(in).getDocumentElement(), null);
            reply = call(child(body, null), session);
        } catch (Fault f) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring><detail><" + f.type + "Fault xsi:type=\"" + f.type + "\"></" + f.type
                    + "Fault></detail></soapenv:Fault>";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = String.format(SOAP, reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the operation op as the session, returns the response element. */
    private synchronized String call(Element op, String session) throws Fault {
        String name = op.getTagName();
        if (!name.equals("RetrieveServiceContent") && !name.equals("Login") && sessions.get(session) == null) {
            throw new Fault("NotAuthenticated", "The session is not authenticated.");
        }
        StringBuilder b = new StringBuilder("<" + name + "Response xmlns=\"urn:vim25\">");
        Object result = invoke(name, mo(child(op, "_this")), op, session);
        if (result != null) {
            xml(b, "returnval", result, false);
        }
        return b.append("</").append(name).append("Response>").toString();
    }

    @SuppressWarnings("unchecked")
    private Object invoke(String name, Mo self, Element op, String session) throws Fault {
        switch (name) {
            case "RetrieveServiceContent":
                return self.props.get("content");
            case "Login": {
                // Login in the vSphere API also takes a locale argument, which this stub ignores;
                // the session always reports en for locale and messageLocale.
                String user = text(op, "userName");
                if (!text(op, "password").equals(logins.get(user))) {
                    throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
                }
                sessions.put(session, user);
                Instant now = Instant.now();
                return new Data("UserSession", "key", session, "userName", user, "fullName", user, "loginTime", now,
                        "lastActiveTime", now, "locale", "en", "messageLocale", "en");
            }
            case "Logout":
                sessions.remove(session);
                return null;
            case "RetrieveProperties":
                return retrieve(op);
            case "MoveIntoFolder_Task": {
                List<Mo> list = new ArrayList<>();
                for (Element e : children(op, "list")) {
                    list.add(mo(e));
                }
                return task(self, name, () -> {
                    list.forEach(mo -> mo.props.put("parent", new Ref(self.id)));
                    return null;
                });
            }
            case "Rename_Task": {
                String newName = text(op, "newName");
                return task(self, name, () -> {
                    self.props.put("name", newName);
                    return null;
                });
            }
            // A real vCenter refuses PowerOnVM_Task on a VM that is already powered on, with
            // InvalidPowerState. This stub powers it on again and gives it a new bootTime. It also
            // ignores the host argument.
            case "PowerOnVM_Task":
                return task(self, name, () -> {
                    powerOn(self);
                    return null;
                });
            // The host and suppressPowerOn arguments are ignored, and the VM always ends up
            // powered off. A real revert can leave the VM powered on when the snapshot holds its
            // memory. Apart from the power state, only the console data object comes back from the
            // snapshot.
            case "RevertToCurrentSnapshot_Task":
                return task(self, name, () -> {
                    if (get(self, "snapshot.currentSnapshot") == null) {
                        throw new Fault("NotFound", self.props.get("name") + " has no current snapshot");
                    }
                    Mo snapshot = mos.get(((Ref) get(self, "snapshot.currentSnapshot")).id());
                    if (snapshot != null && snapshot.props.get("console") != null) {
                        self.props.put("console", copy(snapshot.props.get("console")));
                    }
                    powerOff(self);
                    return null;
                });
            // The memory and quiesce arguments are ignored, so quiesced is always false. The new
            // snapshot replaces rootSnapshotList instead of joining a tree as in vCenter. Earlier
            // snapshots therefore drop out of the VM's snapshot info, though their objects stay in
            // the inventory.
            case "CreateSnapshot_Task": {
                String snapshot = text(op, "name");
                String description = text(op, "description");
                return task(self, name, () -> {
                    Mo taken = add("VirtualMachineSnapshot", "snapshot-" + next++);
                    if (self.props.get("console") != null) {
                        taken.props.put("console", copy(self.props.get("console")));
                    }
                    Ref ref = new Ref(taken.id);
                    self.props.put("snapshot", new Data("VirtualMachineSnapshotInfo", "currentSnapshot", ref,
                            "rootSnapshotList", List.of(new Data("VirtualMachineSnapshotTree", "snapshot", ref, "vm",
                                    new Ref(self.id), "name", snapshot, "description", description, "createTime",
                                    Instant.now(), "state", get(self, "runtime.powerState"), "quiesced", false))));
                    return ref;
                });
            }
            // Of the clone spec, only powerOn and location.host are read. The datastore, pool,
            // template and customization parts that a real vCenter applies are ignored.
            case "CloneVM_Task": {
                Mo folder = mo(child(op, "folder"));
                String clone = text(op, "name");
                boolean powerOn = "true".equals(text(child(op, "spec"), "powerOn"));
                Element host = child(child(child(op, "spec"), "location"), "host");
                return task(self, name, () -> {
                    Mo vm = add(self.type, "vm-" + next++);
                    vm.props.put("name", clone);
                    vm.props.put("parent", new Ref(folder.id));
                    self.props.forEach((k, v) -> {
                        if (!Set.of("name", "parent", "snapshot", "recentTask", "guest", "runtime").contains(k)) {
                            vm.props.put(k, copy(v));
                        }
                    });
                    runtime(vm).fields.put("powerState", "poweredOff");
                    runtime(vm).fields.put("host", host == null ? get(self, "runtime.host") : new Ref(mo(host).id));
                    int card = 0;
                    for (Object device : get(vm, "config.hardware.device") instanceof List<?> l ? l : List.of()) {
                        if (((Data) device).fields.containsKey("macAddress")) {
                            ((Data) device).fields.put("macAddress", String.format("00:50:56:%02x:%02x:%02x",
                                    next >> 8 & 0x3f, next & 0xff, card++));
                        }
                    }
                    if (powerOn) {
                        powerOn(vm);
                    }
                    return new Ref(vm.id);
                });
            }
            case "PowerOffVM_Task":
                return task(self, name, () -> {
                    if (!"poweredOn".equals(get(self, "runtime.powerState"))) {
                        throw new Fault("InvalidPowerState", self.props.get("name") + " is not powered on");
                    }
                    powerOff(self);
                    return null;
                });
            case "Destroy_Task":
                return task(self, name, () -> {
                    destroy(self);
                    return null;
                });
            // The pool and priority arguments are ignored, and no compatibility check is made.
            // Only runtime.host changes, and state is compared only with the VM's current power
            // state.
            case "MigrateVM_Task": {
                Mo host = mo(child(op, "host"));
                String state = text(op, "state");
                return task(self, name, () -> {
                    if (state != null && !state.equals(get(self, "runtime.powerState"))) {
                        throw new Fault("InvalidPowerState", self.props.get("name") + " is not " + state);
                    }
                    runtime(self).fields.put("host", new Ref(host.id));
                    return null;
                });
            }
            // Only the edit operation on a device already in config.hardware.device is carried
            // out. Add and remove, which a real vCenter accepts, fault with NotSupported, and the
            // rest of the config spec besides deviceChange is ignored.
            case "ReconfigVM_Task": {
                List<Element> changes = children(child(op, "spec"), "deviceChange");
                return task(self, name, () -> {
                    List<Object> devices = (List<Object>) get(self, "config.hardware.device");
                    for (Element change : changes) {
                        String key = text(child(change, "device"), "key");
                        int at = devices.stream().map(d -> String.valueOf(((Data) d).fields.get("key"))).toList()
                                .indexOf(key);
                        if (!"edit".equals(text(change, "operation")) || at < 0) {
                            throw new Fault("NotSupported", text(change, "operation") + " of device " + key
                                    + " is not supported by the lab");
                        }
                        devices.set(at, value(child(change, "device"), devices.get(at)));
                    }
                    return null;
                });
            }
            case "CreateFolder": {
                String folder = text(op, "name");
                if (mos.values().stream().anyMatch(mo -> new Ref(self.id).equals(mo.props.get("parent"))
                        && folder.equals(mo.props.get("name")))) {
                    throw new Fault("DuplicateName", "The name '" + folder + "' already exists.");
                }
                Mo created = add("Folder", "group-v" + next++);
                created.props.put("name", folder);
                created.props.put("parent", new Ref(self.id));
                write();
                return new Ref(created.id);
            }
            // Of the HostVirtualSwitchSpec, only numPorts is kept; its bridge, policy and mtu
            // settings are ignored.
            case "AddVirtualSwitch": {
                String vswitch = text(op, "vswitchName");
                List<Object> switches = list((Data) self.props.get("networkInfo"), "vswitch");
                if (named(switches, vswitch) != null) {
                    throw new Fault("AlreadyExists", "The virtual switch " + vswitch + " already exists.");
                }
                switches.add(new Data("HostVirtualSwitch", "name", vswitch, "key", "key-vim.host.VirtualSwitch-" + vswitch,
                        "numPorts", text(child(op, "spec"), "numPorts")));
                write();
                return null;
            }
            case "AddPortGroup": {
                Data spec = (Data) value(child(op, "portgrp"), new Data("HostPortGroupSpec", "policy",
                        new Data("HostNetworkPolicy")));
                String group = (String) spec.fields.get("name");
                String switchName = (String) spec.fields.get("vswitchName");
                Data vswitch = named(list((Data) self.props.get("networkInfo"), "vswitch"), switchName);
                List<Object> groups = list((Data) self.props.get("networkInfo"), "portgroup");
                if (vswitch == null) {
                    throw new Fault("NotFound", "The virtual switch " + switchName + " was not found.");
                } else if (groups.stream().anyMatch(g -> group.equals(((Data) ((Data) g).fields.get("spec")).fields
                        .get("name")))) {
                    throw new Fault("AlreadyExists", "The port group " + group + " already exists.");
                }
                groups.add(new Data("HostPortGroup", "key", "key-vim.host.PortGroup-" + group, "spec", spec, "vswitch",
                        vswitch.fields.get("key")));
                // the host gets the datacenter's network of that name, made with the first port group of the name
                Mo host = mos.values().stream().filter(mo -> new Ref(self.id).equals(get(mo,
                        "configManager.networkSystem"))).findFirst().orElseThrow();
                List<Object> networks = (List<Object>) host.props.computeIfAbsent("network", k -> new ArrayList<>());
                Mo network = mos.values().stream().filter(mo -> mo.type.equals("Network")
                        && group.equals(mo.props.get("name"))).findFirst().orElse(null);
                if (network == null) {
                    network = add("Network", "network-" + next++);
                    network.props.put("name", group);
                    if (!networks.isEmpty()) {
                        network.props.put("parent", get(mos.get(((Ref) networks.get(0)).id()), "parent"));
                    }
                }
                networks.add(new Ref(network.id));
                write();
                return null;
            }
            // Every operation not handled above ends here, so clients get a NotImplemented fault
            // where a real vCenter would carry the call out.
            default:
                throw new Fault("NotImplemented", name + " is not implemented by the lab's vCenter");
        }
    }

    /** vm and what it holds leave the inventory. */
    private void destroy(Mo vm) throws Fault {
        if ("poweredOn".equals(get(vm, "runtime.powerState"))) {
            throw new Fault("InvalidPowerState", vm.props.get("name") + " is powered on");
        }
        for (Object child : get(vm, "childEntity") instanceof List<?> l ? l : List.of()) {
            destroy(mos.get(((Ref) child).id()));
        }
        destroyed.put(vm.id, mos.remove(vm.id));
    }

    private void powerOff(Mo vm) {
        runtime(vm).fields.put("powerState", "poweredOff");
        runtime(vm).fields.remove("bootTime");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Data data, String field) {
        return (List<Object>) data.fields.computeIfAbsent(field, k -> new ArrayList<>());
    }

    /** The data object of list with that name. */
    private static Data named(List<Object> list, String name) {
        return (Data) list.stream().filter(d -> name.equals(((Data) d).fields.get("name"))).findFirst().orElse(null);
    }

    Data runtime(Mo vm) {
        return (Data) vm.props.computeIfAbsent("runtime", k -> new Data("VirtualMachineRuntimeInfo"));
    }

    /** Powers vm on; a guest without an address gets the first free one of the dhcp line. */
    private void powerOn(Mo vm) {
        runtime(vm).fields.put("powerState", "poweredOn");
        runtime(vm).fields.put("bootTime", Instant.now());
        // A real guest's address is reported by VMware Tools inside the guest. Here a VM with no
        // guest info instead gets the first dhcp address that no guest.net lists yet. With every
        // address taken, it stays without guest info.
        if (vm.props.get("guest") == null) {
            Set<Object> used = new HashSet<>();
            for (Mo mo : mos.values()) {
                if (get(mo, "guest.net") instanceof List<?> nics) {
                    nics.forEach(nic -> used.addAll((List<?>) ((Data) nic).fields.getOrDefault("ipAddress", List.of())));
                }
            }
            dhcp.stream().filter(a -> !used.contains(a)).findFirst().ifPresent(a -> vm.props.put("guest",
                    new Data("GuestInfo", "net", List.of(new Data("GuestNicInfo", "ipAddress", List.of(a))))));
        }
    }

    /** A task of entity running work now; its result or fault is in its info. */
    @SuppressWarnings("unchecked")
    private Ref task(Mo entity, String name, Work work) {
        Mo task = add("Task", "task-" + next++);
        Instant now = Instant.now();
        Data info = new Data("TaskInfo", "key", task.id, "task", new Ref(task.id), "name", name, "descriptionId",
                entity.type + "." + name, "entity", new Ref(entity.id), "entityName", entity.props.get("name"),
                "state", "running", "cancelled", false, "cancelable", false, "queueTime", now, "startTime", now);
        task.props.put("info", info);
        ((List<Object>) entity.props.computeIfAbsent("recentTask", k -> new ArrayList<>())).add(new Ref(task.id));
        try {
            Object result = work.run();
            if (result != null) {
                info.fields.put("result", result);
            }
            info.fields.put("state", "success");
        } catch (Fault f) {
            info.fields.put("state", "error");
            info.fields.put("error", new Data("LocalizedMethodFault", "fault", new Data(f.type), "localizedMessage",
                    f.getMessage()));
        }
        info.fields.put("completeTime", Instant.now());
        System.out.println(host + ": " + task.id + " " + name + " " + entity.props.get("name") + " (" + entity.id + "): "
                + info.fields.get("state"));
        write();
        return new Ref(task.id);
    }

    /** Writes the inventory in the data file's format. */
    void write() {
        StringBuilder b = new StringBuilder("# the inventory of " + host + " (lab.VCenter) at " + Instant.now() + "\n");
        for (Mo mo : mos.values()) {
            b.append(mo.type).append(' ').append(mo.id);
            mo.props.forEach((k, v) -> b.append(' ').append(k).append('=').append(text(v)));
            b.append('\n');
        }
        try {
            Files.writeString(dump.toPath(), b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String text(Object v) {
        if (v instanceof Ref r) {
            return "@" + r.id();
        } else if (v instanceof List<?> l) {
            return l.stream().map(VCenter::text).collect(Collectors.joining(", ", "[", "]"));
        } else if (v instanceof Data d) {
            return d.type + d.fields.entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        String s = String.valueOf(v);
        return s.matches("[^\\s,=\\[\\]{}\"@]+") ? s : "\"" + s + "\"";
    }

    private Mo add(String type, String id) {
        Mo mo = new Mo(type, id);
        mos.put(id, mo);
        return mo;
    }

    private Mo mo(Element ref) throws Fault {
        Mo mo = ref == null ? null : mos.get(ref.getTextContent());
        if (mo == null) {
            throw new Fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created");
        }
        return mo;
    }

    private static Object copy(Object v) {
        if (v instanceof List<?> l) {
            return l.stream().map(VCenter::copy).collect(Collectors.toCollection(ArrayList::new));
        } else if (v instanceof Data d) {
            Data c = new Data(d.type);
            d.fields.forEach((k, f) -> c.fields.put(k, copy(f)));
            return c;
        }
        return v;
    }

    /** The value at path (property, then fields of data objects); a Folder's childEntity is computed. */
    Object get(Mo mo, String path) {
        String[] parts = path.split("\\.");
        Object v = mo.props.get(parts[0]);
        if (parts[0].equals("childEntity") && mo.type.equals("Folder")) {
            v = mos.values().stream().filter(c -> new Ref(mo.id).equals(c.props.get("parent"))).map(c -> new Ref(c.id))
                    .collect(Collectors.toList());
        }
        for (int i = 1; i < parts.length; i++) {
            v = v instanceof Data d ? d.fields.get(parts[i]) : null;
        }
        return v;
    }

    private boolean isA(Mo mo, String type) {
        return mo.type.equals(type) || type.equals(SUPER.get(mo.type))
                || type.equals("ManagedEntity") && mo.props.containsKey("name");
    }

    /** RetrieveProperties: the objects each spec reaches, with the properties asked for their type. */
    private List<Data> retrieve(Element op) throws Fault {
        List<Data> found = new ArrayList<>();
        for (Element spec : children(op, "specSet")) {
            Map<String, Element> named = new HashMap<>();
            List<Element> objectSets = children(spec, "objectSet");
            objectSets.forEach(os -> collect(os, named));
            Set<Mo> reached = new LinkedHashSet<>();
            for (Element os : objectSets) {
                visit(mo(child(os, "obj")), "true".equals(text(os, "skip")), children(os, "selectSet"), named, reached,
                        new HashSet<>());
            }
            for (Mo mo : reached) {
                List<Object> props = new ArrayList<>();
                boolean asked = false;
                for (Element ps : children(spec, "propSet")) {
                    if (isA(mo, text(ps, "type"))) {
                        asked = true;
                        List<String> paths = new ArrayList<>();
                        children(ps, "pathSet").forEach(p -> paths.add(p.getTextContent()));
                        for (String path : "true".equals(text(ps, "all")) ? mo.props.keySet() : paths) {
                            Object v = get(mo, path);
                            if (v != null) {
                                props.add(new Data("DynamicProperty", "name", path, "val", new Any(v)));
                            }
                        }
                    }
                }
                if (asked) {
                    found.add(new Data("ObjectContent", "obj", new Ref(mo.id), "propSet", props));
                }
            }
        }
        return found;
    }

    /** The named traversal specs under e. */
    private static void collect(Element e, Map<String, Element> named) {
        for (Element s : children(e, "selectSet")) {
            if (child(s, "path") != null) {
                named.put(text(s, "name"), s);
                collect(s, named);
            }
        }
    }

    private void visit(Mo mo, boolean skip, List<Element> specs, Map<String, Element> named, Set<Mo> reached,
            Set<String> seen) throws Fault {
        if (!skip) {
            reached.add(mo);
        }
        for (Element s : specs) {
            Element ts = child(s, "path") != null ? s : named.get(text(s, "name"));
            if (ts == null || !isA(mo, text(ts, "type")) || !seen.add(mo.id + " " + text(ts, "path"))) {
                continue;
            }
            Object v = get(mo, text(ts, "path"));
            for (Object r : v instanceof List<?> l ? l : v == null ? List.of() : List.of(v)) {
                Mo target = mos.get(((Ref) r).id());
                if (target != null) {
                    visit(target, "true".equals(text(ts, "skip")), children(ts, "selectSet"), named, reached, seen);
                }
            }
        }
    }

    /** Writes v as element tag; data objects, references and (when typed) any value carry xsi:type. */
    private void xml(StringBuilder b, String tag, Object v, boolean typed) {
        if (v instanceof Any a) {
            xml(b, tag, a.value(), true);
            return;
        }
        if (v instanceof List<?> l) {
            if (!typed) {
                l.forEach(e -> xml(b, tag, e, false));
                return;
            }
            String type = l.isEmpty() || l.get(0) instanceof Ref ? "ManagedObjectReference"
                    : l.get(0) instanceof Data d ? d.type : "string";
            b.append('<').append(tag).append(" xsi:type=\"ArrayOf").append(Character.toUpperCase(type.charAt(0)))
                    .append(type.substring(1)).append("\">");
            l.forEach(e -> xml(b, type, e, false));
        } else if (v instanceof Ref r) {
            b.append('<').append(tag).append(" type=\"").append(mos.getOrDefault(r.id(), destroyed.get(r.id())).type)
                    .append("\" xsi:type=\"ManagedObjectReference\">").append(esc(r.id()));
        } else if (v instanceof Data d) {
            b.append('<').append(tag).append(" xsi:type=\"").append(d.type).append("\">");
            d.fields.forEach((k, f) -> xml(b, k, f, false));
        } else {
            b.append('<').append(tag);
            if (typed) {
                b.append(" xsi:type=\"xsd:").append(v instanceof Integer ? "int" : v instanceof Boolean ? "boolean"
                        : v instanceof Instant ? "dateTime" : "string").append('"');
            }
            b.append('>').append(esc(String.valueOf(v)));
        }
        b.append("</").append(tag).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A value of a request: a data object, a reference or text. A data object sent without its
     * xsi:type (where it is the declared type) takes the type of the same value in was.
     */
    private static Object value(Element e, Object was) {
        String type = e.getAttribute("xsi:type");
        List<Element> fields = children(e, null);
        Data old = was instanceof Data w ? w : null;
        if (fields.isEmpty() && (type.isEmpty() && old == null || type.startsWith("xsd:"))) {
            return e.hasAttribute("type") ? new Ref(e.getTextContent()) : e.getTextContent();
        }
        Data d = new Data(!type.isEmpty() ? type : old != null ? old.type : e.getTagName());
        for (Element f : fields) {
            d.fields.put(f.getTagName(), value(f, old == null ? null : old.fields.get(f.getTagName())));
        }
        return d;
    }

    /** The first child element named name (any when null). */
    private static Element child(Element e, String name) {
        List<Element> c = children(e, name);
        return c.isEmpty() ? null : c.get(0);
    }

    private static List<Element> children(Element e, String name) {
        List<Element> c = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element el && (name == null || el.getTagName().equals(name))) {
                c.add(el);
            }
        }
        return c;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent();
    }

    /** Reads the values of the data file's lines. */
    private final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        boolean more() {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ',')) {
                i++;
            }
            return i < s.length();
        }

        String word() {
            more();
            int b = i;
            while (i < s.length() && " ,=[]{}".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(b, i);
        }

        void expect(char c) throws Fault {
            if (!more() || s.charAt(i++) != c) {
                throw new Fault("InvalidArgument", "'" + c + "' expected at " + i + " in: " + s);
            }
        }

        Object value() throws Fault {
            more();
            char c = s.charAt(i);
            if (c == '"') {
                int end = s.indexOf('"', i + 1);
                String v = s.substring(i + 1, end);
                i = end + 1;
                return v;
            } else if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                while (more() && s.charAt(i) != ']') {
                    list.add(value());
                }
                expect(']');
                return list;
            } else if (c == '@') {
                i++;
                return new Ref(word());
            }
            String w = word();
            if (i < s.length() && s.charAt(i) == '{') {
                i++;
                Data d = new Data(w);
                while (more() && s.charAt(i) != '}') {
                    String key = word();
                    expect('=');
                    d.fields.put(key, value());
                }
                expect('}');
                return d;
            } else if (w.equals("true") || w.equals("false")) {
                return Boolean.valueOf(w);
            } else if (w.matches("-?\\d+")) {
                return Integer.valueOf(w);
            } else if (w.matches("now(-\\d+[smhd])?")) {
                return w.length() == 3 ? started : started.minus(Duration.parse((w.endsWith("d") ? "P" : "PT")
                        + w.substring(4).toUpperCase()));
            }
            return w;
        }
    }
}
