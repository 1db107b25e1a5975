package lab;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a storage array's SSH command line (port 22), one per array described under
 * stubs/lab/arrays, on the array's host names of stubs/hosts; its users log in with their
 * passwords. It answers, by exec or line by line in a shell (which shows its prompt "cli% " and
 * each line it reads after it, and ends at end of input):
 * showversion -b, and Tpd::rtpd "getlog_wait -max_wait S [-last_event ID] ...", which waits up to
 * S seconds for the array's events after ID (events happen at their times after the lab starts).
 */
public class ArrayCli {

    private static final Pattern OPTION = Pattern.compile("-(\\w+) ([^\\s\"]+)");

    private final StorageArray array;
    private final long started = System.currentTimeMillis();

    private ArrayCli(StorageArray array) {
        this.array = array;
    }

    /** Starts the CLI of each array that has a host name in stubs/hosts. */
    public static List<SshHost> start(File dataDir) throws Exception {
        List<SshHost> hosts = new ArrayList<>();
        for (StorageArray array : StorageArray.all(dataDir)) {
            List<String> names = new ArrayList<>();
            for (String address : array.addresses) {
                if (!Character.isDigit(address.charAt(0)) && InetAddress.getByName(address).isLoopbackAddress()) {
                    names.add(address);
                }
            }
            ArrayCli cli = new ArrayCli(array);
            hosts.add(new SshHost(dataDir, 22, names.toArray(new String[0])).passwords(array.passwords())
                    .exec((user, command, in, out, err) -> cli.run(command, print(out), print(err)))
                    .shell((user, command, in, out, err) -> {
                        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        PrintStream shell = print(out);
                        shell.print("cli% ");
                        for (String line; (line = lines.readLine()) != null;) {
                            shell.println(line);
                            if (!line.isBlank()) {
                                cli.run(line, shell, print(err));
                            }
                            shell.print("cli% ");
                        }
                        return 0;
                    }).start());
        }
        return hosts;
    }

    private static PrintStream print(java.io.OutputStream out) {
        return new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    private int run(String command, PrintStream out, PrintStream err) throws InterruptedException {
        command = command.trim();
        if (command.equals("showversion -b")) {
            out.println(array.version);
        } else if (command.startsWith("Tpd::rtpd \"getlog_wait ")) {
            getlogWait(command, out);
        } else {
            err.println("Invalid command: " + command);
            return 1;
        }
        return 0;
    }

    /** Replies {id of the last event} {the events, each ending </Event>, one a line}}. */
    private void getlogWait(String command, PrintStream out) throws InterruptedException {
        long maxWait = 0;
        String lastId = null;
        for (Matcher m = OPTION.matcher(command); m.find();) {
            if (m.group(1).equals("max_wait")) {
                maxWait = Long.parseLong(m.group(2));
            } else if (m.group(1).equals("last_event")) {
                lastId = m.group(2).replace('.', ' ');
            }
        }
        int last = lastId == null ? 0 : Integer.parseInt(lastId.substring(lastId.indexOf(' ') + 1));
        long until = System.currentTimeMillis() + maxWait * 1000;
        List<StorageArray.Event> batch = new ArrayList<>();
        while (true) {
            for (StorageArray.Event e : array.events()) {
                if (e.number() > last && started + e.at() * 1000 <= System.currentTimeMillis()) {
                    batch.add(e);
                }
            }
            if (!batch.isEmpty() || System.currentTimeMillis() >= until) {
                break;
            }
            Thread.sleep(200);
        }
        StringBuilder reply = new StringBuilder();
        for (StorageArray.Event e : batch) {
            lastId = id(e);
            reply.append(String.format("<Event id=\"%s\" time=\"%s\" severity=\"%s\" type=\"%s\">%s</Event>\n", id(e),
                    Instant.ofEpochSecond(started / 1000 + e.at()), e.severity(), e.type(),
                    e.message().replace("&", "&amp;").replace("<", "&lt;")));
        }
        out.print("{" + (lastId == null ? "0 0" : lastId) + "} {" + (reply.length() == 0 ? "\n" : reply) + "}}\n");
    }

    /** An event's id: its time in seconds and its number. */
    private String id(StorageArray.Event e) {
        return (started / 1000 + e.at()) + " " + e.number();
    }
}
