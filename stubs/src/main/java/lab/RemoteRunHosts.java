package lab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-ins for RemoteRun's hosts on port 22, from stubs/lab/remoterun.properties: the gateways
 * (gateway-one.example by password, gateway-two.example by the key the lab makes at
 * target/lab/gateway-two/id_rsa), which forward to the targets over direct-tcpip, and the targets,
 * which take SFTP into a sandbox home per user (target/lab/targets/HOST/USER) and run exec
 * commands there with /bin/sh, streaming stdout and stderr and returning the exit status.
 */
public class RemoteRunHosts {

    public static List<SshHost> start(File dataDir) throws Exception {
        Properties props = new Properties();
        try (FileReader in = new FileReader(new File(dataDir, "remoterun.properties"))) {
            props.load(in);
        }
        List<SshHost> hosts = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            String name = key.substring(key.indexOf('.') + 1);
            List<String> users = new ArrayList<>();
            Map<String, String> passwords = new HashMap<>();
            for (String entry : props.getProperty(key).trim().split("\\s+")) {
                String[] login = entry.split(":", 2);
                users.add(login[0]);
                if (login.length == 2) {
                    passwords.put(login[0], login[1]);
                }
            }
            SshHost host = new SshHost(dataDir, 22, name).passwords(passwords);
            if (key.startsWith("gateway.")) {
                host.forwarding();
                if (passwords.isEmpty()) {
                    File keyFile = new File(SshHost.state(dataDir), name.replaceAll("\\..*", "") + "/id_rsa");
                    host.key(SshHost.keyPair(keyFile), users);
                }
            } else {
                File sandbox = new File(SshHost.state(dataDir), "targets/" + name);
                host.sftp(user -> home(sandbox, user).toPath()).exec((user, command, in, out, err) -> {
                    Process p = new ProcessBuilder("/bin/sh", "-c", command).directory(home(sandbox, user)).start();
                    p.getOutputStream().close();
                    Thread errors = new Thread(() -> pump(p.getErrorStream(), err));
                    errors.start();
                    pump(p.getInputStream(), out);
                    errors.join();
                    return p.waitFor();
                });
            }
            hosts.add(host.start());
        }
        return hosts;
    }

    private static File home(File sandbox, String user) {
        File home = new File(sandbox, user);
        home.mkdirs();
        return home;
    }

    private static void pump(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) > 0;) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException e) {
            // the client or the command is gone
        }
    }
}
