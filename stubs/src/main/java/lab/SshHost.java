package lab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The building block of the lab's SSH hosts, each a stand-in for an outside machine that the code
 * reaches over SSH, on Apache MINA sshd. A host listens on the loopback addresses that stubs/hosts
 * gives its names and keeps its host key under target/lab/keys, so that the runs' known_hosts
 * (target/lab/home/.ssh/known_hosts, written here) stays valid. What it serves (logins, exec,
 * shell, SFTP, direct-tcpip) is set by the stand-in built on it.
 */
public class SshHost implements AutoCloseable {

    /** Runs one exec command, or a shell when command is null, for user; returns the exit status. */
    public interface Handler {
        int run(String user, String command, InputStream in, OutputStream out, OutputStream err) throws Exception;
    }

    public final SshServer sshd = SshServer.setUpDefaultServer();
    private final File state;
    private final List<String> names;

    /** A host answering on port under each of names (host names of stubs/hosts). */
    public SshHost(File dataDir, int port, String... names) {
        this.state = state(dataDir);
        this.names = Arrays.asList(names);
        sshd.setHost(String.join(",", names));
        sshd.setPort(port);
        new File(state, "keys").mkdirs();
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(state, "keys/" + names[0]).toPath()));
    }

    /** The lab's own state (keys, homes, sandboxes): target/lab beside the data folder stubs/lab. */
    public static File state(File dataDir) {
        return new File(dataDir.getAbsoluteFile().getParentFile().getParentFile(), "target/lab");
    }

    /** The home folder that runs use as user.home: .ssh/id_rsa and .ssh/known_hosts. */
    public static File home(File dataDir) {
        return new File(state(dataDir), "home");
    }

    /** A client key pair the lab makes once and keeps in file (OpenSSH format, public key in file.pub). */
    public static KeyPair keyPair(File file) throws Exception {
        file.getParentFile().mkdirs();
        SimpleGeneratorHostKeyProvider provider = new SimpleGeneratorHostKeyProvider(file.toPath());
        provider.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        provider.setKeySize(2048);
        KeyPair pair = provider.loadKeys(null).get(0);
        Files.writeString(Path.of(file + ".pub"), PublicKeyEntry.toString(pair.getPublic()) + "\n");
        return pair;
    }

    /** Password logins: user name to password. */
    public SshHost passwords(Map<String, String> users) {
        sshd.setPasswordAuthenticator((user, password, session) -> password.equals(users.get(user)));
        return this;
    }

    /** Public-key logins: the users (any user when null) that may log in with key. */
    public SshHost key(KeyPair key, List<String> users) {
        sshd.setPublickeyAuthenticator((user, offered, session) -> (users == null || users.contains(user))
                && KeyUtils.compareKeys(key.getPublic(), offered));
        return this;
    }

    public SshHost exec(Handler handler) {
        sshd.setCommandFactory((channel, command) -> command(handler, command));
        return this;
    }

    public SshHost shell(Handler handler) {
        sshd.setShellFactory(channel -> command(handler, null));
        return this;
    }

    /** SFTP, each user rooted at the folder that homes gives for the user name. */
    public SshHost sftp(Function<String, Path> homes) {
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory() {
            @Override
            public Path getUserHomeDir(SessionContext session) {
                return homes.apply(session.getUsername());
            }
        });
        return this;
    }

    /** Lets clients open direct-tcpip channels (port forwarding) through this host. */
    public SshHost forwarding() {
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        return this;
    }

    /** Starts listening and puts this host's key in the runs' known_hosts. */
    public SshHost start() throws Exception {
        sshd.start();
        String key = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        String at = sshd.getPort() == 22 ? "%s" : "[%s]:" + sshd.getPort();
        List<String> entries = new ArrayList<>();
        for (String name : names) {
            entries.add(String.format(at, name) + "," + String.format(at, InetAddress.getByName(name).getHostAddress()));
        }
        knownHost(new File(state, "home"), String.join(",", entries) + " " + key);
        return this;
    }

    private static synchronized void knownHost(File home, String line) throws IOException {
        Path file = new File(home, ".ssh/known_hosts").toPath();
        Files.createDirectories(file.getParent());
        List<String> lines = file.toFile().exists() ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
        String hosts = line.substring(0, line.indexOf(' ') + 1);
        lines.removeIf(l -> l.startsWith(hosts));
        lines.add(line);
        Files.write(file, lines);
    }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
    }

    /** A command that runs handler on a thread of its own and exits with its status. */
    private static Command command(Handler handler, String line) {
        return new Command() {
            private InputStream in;
            private OutputStream out;
            private OutputStream err;
            private ExitCallback exit;

            @Override
            public void setInputStream(InputStream in) {
                this.in = in;
            }

            @Override
            public void setOutputStream(OutputStream out) {
                this.out = out;
            }

            @Override
            public void setErrorStream(OutputStream err) {
                this.err = err;
            }

            @Override
            public void setExitCallback(ExitCallback exit) {
                this.exit = exit;
            }

            @Override
            public void start(ChannelSession channel, Environment env) {
                new Thread(() -> {
                    int status = 1;
                    try {
                        status = handler.run(channel.getSession().getUsername(), line, in, out, err);
                    } catch (Exception e) {
                        new PrintStream(err, true, StandardCharsets.UTF_8).println(e);
                    } finally {
                        try {
                            out.flush();
                            err.flush();
                        } catch (IOException e) {
                            // the client is gone
                        }
                        exit.onExit(status);
                    }
                }, "lab-ssh").start();
            }

            @Override
            public void destroy(ChannelSession channel) {
            }
        };
    }
}
