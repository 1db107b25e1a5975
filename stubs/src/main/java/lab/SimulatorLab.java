/*
 * Simulates one site of simulators.properties by keeping every guest's state inside the vCenter's
 * managed objects, which the jump host's file commands, the ESD logins, the per-address telnet
 * consoles and the report thread all read. start retries the vCenter's port once a second and
 * gives up on the 121st bind failure. It then adds each server it starts to services so that close
 * can stop them all, and it closes whatever already started if a later step throws. Changes to the
 * inventory are made inside synchronized (vc) and saved with vc.write(). console waits outside
 * that lock until its VM's boot time plus the boot setting has passed, then runs the login and
 * command dialogue. close clears running first, so the daemon threads end without printing the
 * exceptions their closed sockets raise.
 */
package lab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import lab.VCenter.Data;
import lab.VCenter.Mo;

/**
 * Stands in for the lab where the simulators of SimulatorTool and SimulatorCluster run, one site as
 * simulators.properties says: its vCenter (lab.VCenter over vcenter/HOST.txt), its jump host, a telnet
 * console on port 23 and the ESD's SSH on port 22 of each guest address of that vCenter (its dhcp
 * line). A simulator is a folder with the VMs BASE_NODE0, BASE_NODE1 and BASE_ESD; each VM's
 * console data object (Guest{...}) is the state of its guest, which the consoles read and change.
 * <p>
 * A powered-on VM boots for the setting boot (seconds); then it reports its address: line 1 of the
 * file named by the MAC address of its first network card in target/lab/macs/HOST, which the jump
 * host's logins read ({@code ls}, {@code cat}, {@code stat -c %Z}). Its console takes connections
 * that come while it boots once it is up. {@code shutdown -r now} ends the connection and boots it
 * again. A console dialogue waits the setting answer (seconds) for each answer, then ends the
 * connection.
 * <p>
 * The cluster: a node with a node number (simcfg) is in it while it is up; the master is the lowest
 * such node. A node joins the system that setsysmgr wipe starts; the system is up while the master
 * has joined it.
 */
public class SimulatorLab implements AutoCloseable {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
            .withZone(ZoneOffset.UTC);

    private final List<AutoCloseable> services = new ArrayList<>();
    private final VCenter vc;
    private final File macs;
    private final String[] login;
    private final int boot;
    private final int answer;
    private volatile boolean running = true;

    /** Starts the site (lab or cluster) of simulators.properties in the lab folder dataDir. */
    public static SimulatorLab start(File dataDir, String site) throws Exception {
        Properties props = new Properties();
        try (FileReader in = new FileReader(new File(dataDir, "simulators.properties"))) {
            props.load(in);
        }
        String[] vcenter = props.getProperty(site + ".vcenter").split(":");
        VCenter vc = null;
        for (int tries = 0; vc == null; tries++) {
            try {
                vc = VCenter.start(dataDir, vcenter[0], Integer.parseInt(vcenter[1]));
            } catch (BindException e) {
                // another server may hold the port (localhost:8443): wait for it
                if (tries == 120) {
                    throw e;
                }
                System.out.println(props.getProperty(site + ".vcenter") + " is in use; waiting");
                Thread.sleep(1000);
            }
        }
        SimulatorLab lab = new SimulatorLab(dataDir, vc, vcenter[0], props);
        try {
            String[] jump = props.getProperty(site + ".jump").split(":");
            Map<String, String> logins = new HashMap<>();
            for (String user : props.getProperty(site + ".logins").split(",")) {
                logins.put(user.split(":", 2)[0], user.split(":", 2)[1]);
            }
            lab.services.add(new SshHost(dataDir, Integer.parseInt(jump[1]), jump[0]).passwords(logins).forwarding()
                    .exec(lab::files).start());
            String[] esd = props.getProperty("esd.login").split(":", 2);
            List<String> addresses = vc.addresses();
            lab.services.add(new SshHost(dataDir, 22, addresses.toArray(new String[0])).passwords(Map.of(esd[0], esd[1]))
                    .exec(SimulatorLab::esd).start());
            for (String address : addresses) {
                ServerSocket server = new ServerSocket(23, 50, InetAddress.getByName(address));
                lab.services.add(server);
                lab.thread(() -> {
                    while (lab.running) {
                        Socket s = server.accept();
                        lab.thread(() -> lab.console(s, address));
                    }
                });
            }
            lab.thread(lab::report);
        } catch (Exception e) {
            lab.close();
            throw e;
        }
        return lab;
    }

    private interface Job {
        void run() throws Exception;
    }

    private SimulatorLab(File dataDir, VCenter vc, String host, Properties props) throws IOException {
        this.vc = vc;
        services.add(vc);
        macs = new File(SshHost.state(dataDir), "macs/" + host);
        macs.mkdirs();
        for (File old : macs.listFiles()) {
            Files.delete(old.toPath());
        }
        login = props.getProperty("console.login").split(":", 2);
        boot = Integer.parseInt(props.getProperty("boot"));
        answer = Integer.parseInt(props.getProperty("answer"));
    }

    private void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }, "lab-simulators");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        running = false;
        for (AutoCloseable service : services) {
            try {
                service.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- the machines, from the vCenter's inventory (called holding its lock) ----

    private boolean isOn(Mo vm) {
        return "poweredOn".equals(vc.get(vm, "runtime.powerState"));
    }

    /** When vm is (or was) up: its boot time and the boot's length. */
    private Instant upAt(Mo vm) {
        Object bootTime = vc.get(vm, "runtime.bootTime");
        return bootTime == null ? Instant.EPOCH : ((Instant) bootTime).plusSeconds(boot);
    }

    private String address(Mo vm) {
        Object nics = vc.get(vm, "guest.net");
        List<?> ips = nics instanceof List<?> l && !l.isEmpty() ? (List<?>) ((Data) l.get(0)).fields.get("ipAddress") : null;
        return ips == null || ips.isEmpty() ? null : (String) ips.get(0);
    }

    /** The VM with a guest state whose guest has address, or null. */
    private Mo machine(String address) {
        return vc.mos.values().stream().filter(mo -> mo.props.get("console") != null && address.equals(address(mo)))
                .findFirst().orElse(null);
    }

    private static Data guest(Mo vm) {
        return (Data) vm.props.get("console");
    }

    /** The up nodes with a node number of vm's simulator (its folder, names BASE_NODE0 and BASE_NODE1). */
    private List<Mo> nodes(Mo vm) {
        String base = ((String) vm.props.get("name")).replaceAll("_(NODE\\d|ESD)$", "");
        return vc.mos.values().stream().filter(mo -> vm.props.get("parent").equals(mo.props.get("parent"))
                && mo.props.get("console") != null && guest(mo).fields.get("node") != null
                && mo.props.get("name").equals(base + "_NODE" + guest(mo).fields.get("node")) && isOn(mo)
                && !upAt(mo).isAfter(Instant.now())).sorted((a, b) -> node(a) - node(b)).toList();
    }

    private static int node(Mo vm) {
        return Integer.parseInt(String.valueOf(guest(vm).fields.get("node")));
    }

    /** The master node, when the system is up. */
    private Mo master(Mo vm) {
        List<Mo> nodes = nodes(vm);
        return nodes.isEmpty() || !Boolean.TRUE.equals(guest(nodes.get(0)).fields.get("joined")) ? null : nodes.get(0);
    }

    /** Writes, as each machine comes up, its address to its MAC file, which its jump host reads. */
    private void report() throws Exception {
        Map<String, Instant> reported = new HashMap<>();
        while (running) {
            synchronized (vc) {
                for (Mo vm : vc.mos.values()) {
                    Object cards = vc.get(vm, "config.hardware.device");
                    if (vm.props.get("console") != null && isOn(vm) && address(vm) != null && cards instanceof List<?> l
                            && !upAt(vm).isAfter(Instant.now()) && !upAt(vm).equals(reported.get(vm.id))) {
                        Object mac = l.stream().map(d -> ((Data) d).fields.get("macAddress")).filter(m -> m != null)
                                .findFirst().orElseThrow();
                        Files.writeString(new File(macs, (String) mac).toPath(), address(vm) + "\n");
                        reported.put(vm.id, upAt(vm));
                        System.out.println(vm.props.get("name") + " reports " + address(vm) + " as " + mac);
                    }
                }
            }
            Thread.sleep(300);
        }
    }

    // ---- the jump host's files and the ESD ----

    /** ls, cat NAME and stat -c %Z NAME of the MAC files. */
    private int files(String user, String command, InputStream in, OutputStream out, OutputStream err) throws IOException {
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        List<String> words = words(command);
        // Every name, path or not, is looked up inside the MAC folder with its slashes turned into
        // underscores; a real cat or stat would follow the path instead. For example, cat
        // /etc/hosts reads the file _etc_hosts of the MAC folder.
        File file = new File(macs, words.get(words.size() - 1).replace('/', '_'));
        if (words.equals(List.of("ls"))) {
            new TreeSet<>(Arrays.asList(macs.list())).forEach(print::println);
        } else if (words.size() == 2 && words.get(0).equals("cat") && file.isFile()) {
            print.print(Files.readString(file.toPath()));
        } else if (words.size() == 4 && words.subList(0, 3).equals(List.of("stat", "-c", "%Z")) && file.isFile()) {
            print.println(((FileTime) Files.getAttribute(file.toPath(), "unix:ctime")).toInstant().getEpochSecond());
        } else {
            new PrintStream(err, true, StandardCharsets.UTF_8).println(words.get(0) + ": " + (words.size() > 1
                    ? words.get(words.size() - 1) + ": No such file or directory" : "not allowed"));
            return 1;
        }
        return 0;
    }

    private static int esd(String user, String command, InputStream in, OutputStream out, OutputStream err) {
        PrintStream print = new PrintStream(command.trim().equals("esd") ? out : err, true, StandardCharsets.UTF_8);
        print.println(command.trim().equals("esd") ? "esd: the event service is running" : command + ": command not found");
        return command.trim().equals("esd") ? 0 : 127;
    }

    /** The words of a shell command line: blanks part them; single quotes and a backslash quote. */
    static List<String> words(String line) {
        // Unlike /bin/sh, this splits only on blanks and quotes only with single quotes and
        // backslashes. Double quotes stay ordinary characters, and ;, & and > are parts of words
        // rather than shell syntax, so echo hi > f gives the words echo, hi, > and f only because
        // blanks surround the >.
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
                continue;
            }
            word = word == null ? new StringBuilder() : word;
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '\\' && !quoted && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words.isEmpty() ? List.of("") : words;
    }

    // ---- the consoles ----

    private void console(Socket socket, String address) throws Exception {
        try (socket) {
            Mo vm;
            while (true) {
                long wait;
                synchronized (vc) {
                    vm = machine(address);
                    if (vm == null || !isOn(vm)) {
                        return;
                    }
                    wait = upAt(vm).toEpochMilli() - System.currentTimeMillis();
                }
                if (wait <= 0) {
                    break;
                }
                Thread.sleep(Math.min(wait, 300));
            }
            new Console(socket, vm).run();
        } catch (SocketTimeoutException e) {
            // no answer: the dialogue ended the connection
        }
    }

    /** One connection to the console of vm. */
    private final class Console {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final Mo vm;
        private final String name;

        Console(Socket socket, Mo vm) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            this.vm = vm;
            this.name = (String) vm.props.get("name");
        }

        void print(String text) throws IOException {
            out.write(text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** A line (LF or CRLF), or null at the end. */
        String line() throws IOException {
            StringBuilder b = new StringBuilder();
            // Each byte is taken as one character, and only CR and NUL are dropped. Telnet option
            // negotiation is not answered, and its command bytes would end up in the line, unlike
            // a telnet server that handles the protocol's IAC sequences.
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) {
                    return null;
                } else if (c != '\r' && c != 0) {
                    b.append((char) c);
                }
            }
            return b.toString().trim();
        }

        /** A line, which the console echoes. */
        String typed() throws IOException {
            String line = line();
            if (line != null) {
                print(line + "\n");
            }
            return line;
        }

        /** Prints the question and reads the answer, waiting answer seconds (then the connection ends). */
        String ask(String question) throws IOException {
            print(question);
            socket.setSoTimeout(answer * 1000);
            String line = typed();
            socket.setSoTimeout(0);
            if (line == null) {
                throw new SocketTimeoutException("the connection ended");
            }
            return line;
        }

        void run() throws Exception {
            print("\n" + name + " console\n\n");
            String user;
            while (true) {
                print("login: ");
                if ((user = typed()) == null) {
                    return;
                }
                print("Password: ");
                String password = line();
                print("\n");
                if (password == null) {
                    return;
                } else if (user.equals(login[0]) && password.equals(login[1])) {
                    break;
                }
                print("Login incorrect\n");
            }
            for (String line; ; ) {
                print(user + "@" + name + ":~# ");
                if ((line = typed()) == null || line.equals("exit")) {
                    return;
                }
                if (!command(line)) {
                    return;
                }
            }
        }

        /** Runs a command line; false when the connection ends. */
        boolean command(String line) throws Exception {
            String[] pipe = line.split("\\|", 2);
            List<String> words = words(pipe[0]);
            String output;
            synchronized (vc) {
                output = output(words);
            }
            if (output == null) {
                return dialogue(words);
            } else if (pipe.length == 2 && pipe[1].trim().equals("wc -l")) {
                output = output.isEmpty() ? "0" : String.valueOf(output.split("\n").length);
            } else if (pipe.length == 2) {
                output = "-sh: " + pipe[1].trim() + ": not found";
            }
            print(output.isEmpty() ? "" : output + "\n");
            return true;
        }

        /** The output of a command that asks nothing, or null for the others. */
        @SuppressWarnings("unchecked")
        String output(List<String> words) {
            Data guest = guest(vm);
            Data files = (Data) guest.fields.getOrDefault("files", new Data("Files"));
            Mo master = master(vm);
            List<Mo> nodes = nodes(vm);
            String command = String.join(" ", words);
            if (command.equals("clwait")) {
                int online = 0;
                int integrated = 0;
                for (Mo node : nodes) {
                    online |= 1 << node(node);
                    integrated |= Boolean.TRUE.equals(guest(node).fields.get("joined")) ? 1 << node(node) : 0;
                }
                return nodes.isEmpty() ? "Cluster master not determined" : String.format(
                        "Master=%d, Online=0x%02x, Integrated=0x%02x", node(nodes.get(0)), online, integrated);
            } else if (command.equals("showsysmgr")) {
                return master == null ? "Cannot reach TOC quorum." : "System is up and running from "
                        + TIME.format(upAt(master));
            } else if (command.equals("showsys -d")) {
                return "System Name   : " + (master == null ? "-" : guest(master).fields.get("system"))
                        + "\nSerial Number : " + guest.fields.get("serial") + "\nNodes         : " + nodes.size()
                        + "\nMaster Node   : " + (nodes.isEmpty() ? "-" : node(nodes.get(0))) + "\nMgmt Address  : "
                        + (master == null ? "-" : guest(master).fields.getOrDefault("mgmt", "-"));
            } else if (command.equals("showuser") || command.equals("showvv")) {
                if (master == null) {
                    return "Could not read domain information";
                }
                List<Object> objects = (List<Object>) guest(master).fields.get(command.equals("showuser") ? "users" : "volumes");
                StringBuilder b = new StringBuilder(command.equals("showuser") ? "Id Name Domain Role" : "Id Name Prov");
                for (int i = 0; i < objects.size(); i++) {
                    b.append("\n").append(i).append(' ').append(objects.get(i)).append(command.equals("showuser")
                            ? " all super" : " full");
                }
                return objects.isEmpty() ? "Could not find " + (command.equals("showuser") ? "users" : "volumes")
                        : b.append("\n").append("-".repeat(20)).append("\ntotal ").append(objects.size()).toString();
            } else if (words.get(0).equals("cat") && words.size() == 2) {
                Object text = files.fields.get(words.get(1));
                return text == null ? "cat: " + words.get(1) + ": No such file or directory" : (String) text;
            } else if (words.get(0).equals("echo")) {
                int to = words.indexOf(">");
                String text = String.join(" ", words.subList(1, to < 0 ? words.size() : to));
                if (to < 0 || to + 2 != words.size()) {
                    return text;
                }
                files.fields.put(words.get(to + 1), text);
                guest.fields.put("files", files);
                vc.write();
                return "";
            } else if (command.isEmpty()) {
                return "";
            } else if (List.of("simcfg", "ootb", "shutdown -r now").contains(command)
                    || command.startsWith("setsysmgr wipe ") && words.size() == 3) {
                return null;
            }
            return "-sh: " + command + ": command not found";
        }

        /** The commands that ask questions or end the connection. */
        boolean dialogue(List<String> words) throws Exception {
            String command = String.join(" ", words);
            if (command.equals("shutdown -r now")) {
                print("\nThe system is going down for reboot NOW!\n");
                synchronized (vc) {
                    vc.runtime(vm).fields.put("bootTime", Instant.now());
                    vc.write();
                }
                System.out.println(name + " reboots");
                return false;
            } else if (command.equals("simcfg")) {
                String node;
                while (!(node = ask("Node number (0 or 1): ")).matches("[01]")) {
                    print("Not a node number.\n");
                }
                String serial = ask("System serial number, like 1699679 (7 digit number): ");
                while (!serial.matches("\\d{7}")) {
                    serial = ask("Not a 7 digit number.\nSystem serial number (7 digit number): ");
                }
                if (ask("Node " + node + " of system " + serial + ", enter yes or no: ").equals("yes")) {
                    synchronized (vc) {
                        Data guest = guest(vm);
                        guest.fields.put("node", Integer.valueOf(node));
                        guest.fields.put("serial", serial);
                        guest.fields.put("joined", false);
                        vc.write();
                    }
                    print("Node " + node + " is set up; it takes part after a reboot.\n");
                }
            } else if (command.startsWith("setsysmgr wipe ")) {
                List<Mo> nodes;
                String state;
                synchronized (vc) {
                    nodes = nodes(vm);
                    state = nodes.size() < 2 ? "Both nodes must be in the cluster (clwait)."
                            : nodes.stream().anyMatch(n -> Boolean.TRUE.equals(guest(n).fields.get("joined")))
                                    ? "System has already been started up" : null;
                }
                if (state != null) {
                    print(state + "\n");
                } else if (ask("The system is wiped and started as " + words.get(2)
                        + ", select q=quit y=yes n=no: ").equals("y")) {
                    synchronized (vc) {
                        for (Mo node : nodes) {
                            guest(node).fields.putAll(new Data("Guest", "system", words.get(2), "joined", true, "users",
                                    new ArrayList<>(List.of("3paradm")), "volumes", new ArrayList<>(List.of("admin",
                                            ".srdata"))).fields);
                            guest(node).fields.remove("mgmt");
                        }
                        vc.write();
                    }
                    print("System " + words.get(2) + " is started.\n");
                }
            } else {
                ootb();
            }
            return true;
        }

        void ootb() throws IOException {
            Mo master;
            synchronized (vc) {
                master = master(vm);
            }
            if (master == null) {
                print("The system is not up.\n");
                return;
            } else if (guest(master).fields.get("mgmt") != null) {
                print("The out-of-the-box setup is done.\n");
                return;
            } else if (!ask("Out-of-the-box setup of " + guest(master).fields.get("system") + "\n 1) Set up the"
                    + " management network\n 2) Quit\nSelect > ").equals("1")) {
                return;
            }
            String address = ask("Management IP Address: ");
            String mask = ask("Subnet mask [255.255.255.0]: ");
            mask = mask.isEmpty() ? "255.255.255.0" : mask;
            String gateway = ask("Gateway address (enter for none): ");
            String speed = ask("Port speed, or auto for autonegotiation: ");
            String vlan = ask("VLAN tag (enter if none): ");
            String dns = ask("DNS servers (enter if none): ");
            ask("Accept new certificates automatically? [y/n] ");
            if (ask("Address " + address + "/" + mask + ", gateway " + gateway + ", speed " + speed + ", VLAN " + vlan
                    + ", DNS " + dns + ". Is this correct? [y/n] ").equals("y")) {
                synchronized (vc) {
                    nodes(vm).forEach(node -> guest(node).fields.put("mgmt", address));
                    vc.write();
                }
                print("The management network is set up.\n");
            }
        }
    }
}
