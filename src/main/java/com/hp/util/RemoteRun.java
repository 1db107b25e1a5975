/*
 * Ant task that logs into a remote machine over SSH, uploads the newest matching file from the
 * parent directory by SFTP, and runs a shell command there, echoing the command's output to the
 * console. The network attribute picks one of three Jumper strategies registered in the
 * constructor. Two of them connect first to a fixed gateway and reach the target through a
 * ProxySSH tunnel, and one connects directly with a password. Every strategy follows the same
 * order: connect, copyBuild, open an exec channel, then waitOnStreams, which drains stdout and
 * stderr on two worker threads. All attribute setters must run before execute, because the
 * strategies read host, user, password, cmd and gatewayPassword at that point.
 */
package com.hp.util;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class RemoteRun extends Task {
    String network;
    String host;
    String user;
    String password;
    /**
     * Used only by the Roseville strategy, as the gateway login password; the other strategies
     * ignore it.
     */
    String gatewayPassword;
    String cmd;

    /**
     * Keyed by upper-case network name; setNetwork upper-cases its argument so the lookup in
     * execute matches however the build file spells it.
     */
    private Map<String, Jumper> networks = new HashMap<>();

    public RemoteRun() {
        // map network -> jumper class
        networks.put("ROSEVILLE", new Roseville());
        networks.put("FREMONT", new FremontSSH());
        networks.put("SPRINGS", new Springs());
    }

    public void setNetwork(String network) {
        // The argument must not be null, since toUpperCase is called on it before it is stored.
        network = network.toUpperCase();
        this.network = network;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGatewayPassword(String gatewayPassword) {
        this.gatewayPassword = gatewayPassword;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    @Override
    public void execute() throws BuildException {
        // An unset or unknown network stops the build here with the list of valid keys, whose
        // order follows the HashMap and is not fixed.
        if (!networks.containsKey(network))
            throw new BuildException("Unknown network " + network + " please pick from " + networks.keySet());
        Jumper j = networks.get(network);
        j.execute(host, user, password, cmd);
    }

    /**
     * Connects the exec channel and collects its stdout and stderr in parallel, appending each to
     * the caller's builders. Each get waits up to 360 seconds (6 * 60), and stderr is waited on
     * only after stdout returns, so the call can block for up to about twelve minutes. A timeout
     * surfaces as TimeoutException, which the calling strategy wraps in a BuildException.
     */
    void waitOnStreams(final StringBuilder out, final StringBuilder err, final ChannelExec channel) throws InterruptedException, ExecutionException, TimeoutException, IOException, JSchException {
        // the streams are taken before the channel connects: output that comes before them is lost
        final InputStream stdoutStream = channel.getInputStream();
        final InputStream stderrStream = channel.getErrStream();
        channel.connect();
        // Two threads, one per stream; each runs runner until the channel closes.
        ExecutorService service = Executors.newFixedThreadPool(2);
        Future<String> stdout = service.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return runner(stdoutStream, channel);
            }
        });
        Future<String> stderr = service.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return runner(stderrStream, channel);
            }
        });
        out.append(stdout.get(6 * 60, TimeUnit.SECONDS));
        err.append(stderr.get(6 * 60, TimeUnit.SECONDS));
        service.shutdown();
    }

    /**
     * Polls the stream instead of blocking on read: it drains whatever bytes are available, echoes
     * them to standard output as they arrive, and sleeps 100 ms between polls. The loop ends only
     * once the channel is closed and no bytes remain, so the returned string holds the stream's
     * whole output. Both readers print the exit status, so it appears twice per command.
     */
    private String runner(InputStream in, ChannelExec channel) throws IOException {
        StringBuilder sb = new StringBuilder();
        byte[] tmp = new byte[1024];
        while (true) {
            while (in.available() > 0) {
                int i = in.read(tmp, 0, 1024);
                // A negative count means end of stream; this leaves only the inner loop, and the
                // outer loop keeps polling until the channel reports closed.
                if (i < 0) break;
                sb.append(new String(tmp, 0, i));
                System.out.print(new String(tmp, 0, i));
            }
            if (channel.isClosed()) {
                // output that came just before the close is read first
                if (in.available() > 0) continue;
                System.out.println("exit-status: " + channel.getExitStatus());
                break;
            }
            // Interrupts during the pause are ignored and polling continues.
            try {
                Thread.sleep(100);
            } catch (Exception ee) {
            }
        }
        return sb.toString();
    }

    /**
     * Supplies a fixed password to JSch without interaction: password and passphrase prompts are
     * accepted, so JSch then calls getPassword or getPassphrase, and every yes/no question is
     * answered no. FremontSSH passes null here because its gateway logs in with a key.
     */
    private UserInfo getUserInfo(final String passwd) {
        return new UserInfo() {
            @Override
            public String getPassphrase() {
                return null;
            }

            @Override
            public String getPassword() {
                return passwd;
            }

            @Override
            public boolean promptPassword(String message) {
                return true;
            }

            @Override
            public boolean promptPassphrase(String message) {
                return true;
            }

            @Override
            public boolean promptYesNo(String message) {
                return false;
            }

            @Override
            public void showMessage(String message) {
                System.out.println(message);
            }
        };
    }

    /**
     * Reaches the target through a password-authenticated gateway; the gateway session uses the
     * task's gatewayPassword and the target uses the password passed to execute.
     */
    private class Roseville extends Jumper {
        private final String jumpHost = "gateway-one.example";
        private final String jumpUser = "gatewayuser";

        @Override
        public void execute(String host, String user, String password, String cmd) throws BuildException {
            try {
                JSch jsch = new JSch();
                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                // With StrictHostKeyChecking set to yes, connect fails for any host missing from
                // or mismatching the user's known_hosts file.
                jsch.setConfig("StrictHostKeyChecking", "yes");

                Session gateway = jsch.getSession(jumpUser, jumpHost, 22);
                gateway.setUserInfo(getUserInfo(gatewayPassword));
                // The gateway must be connected before the target, because ProxySSH opens its
                // tunnel channel on this session when the target connects.
                gateway.connect();

                Session endpoint = jsch.getSession(user, host, 22);
                endpoint.setProxy(new ProxySSH(gateway));
                endpoint.setUserInfo(getUserInfo(password));
                endpoint.connect();

                copyBuild(endpoint);

                ChannelExec channel = (ChannelExec) endpoint.openChannel("exec");
                channel.setCommand(cmd);

                StringBuilder out = new StringBuilder();
                StringBuilder err = new StringBuilder();

                waitOnStreams(out, err, channel);

                // The target is closed before the gateway its tunnel runs through.
                endpoint.disconnect();
                gateway.disconnect();

                // runner already echoed the output live; this prints the collected text again,
                // stdout then stderr.
                System.out.println(out + "\n" + err);

            } catch (Exception e) {
                // Any failure, including JSch and timeout errors, becomes a BuildException so Ant
                // fails the build.
                throw new BuildException(e);
            }
        }
    }

    /**
     * Uploads the most recently modified entry of the parent directory whose name contains imc5
     * into the remote session's directory; with entries modified at times 100 and 200, the one at
     * 200 is sent. When nothing matches, it prints a warning and returns, so the remote command
     * still runs without an upload.
     */
    private void copyBuild(Session session) throws JSchException, SftpException {
        System.out.println("Copying build " + System.getProperty("build.number"));

        File f = new File("..");
        File[] files = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("imc5");
            }
        });
        // oldest first, so the newest build ends up last
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });
        if (files.length == 0) {
            System.err.println("Did not find any files to upload!");
            return;
        }
        File uploadThis = files[files.length - 1];

        try {
            // Waits a fixed sixty seconds before the transfer; an interrupt aborts the copy with a
            // RuntimeException, which the calling strategy turns into a BuildException.
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect();
        // The destination "." is the SFTP channel's current remote directory; the monitor prints
        // percentages while the file transfers.
        sftp.put(uploadThis.getAbsolutePath(), ".", new MyProgressMonitor());
        sftp.disconnect();
    }

    /**
     * Like Roseville, except that the gateway logs in with a private key file and no password, and
     * a failed target login prints a hint about the gateway account before failing.
     */
    private class FremontSSH extends Jumper {
        private final String jumpHost = "gateway-two.example";
        private final String jumpUser = "builduser";

        @Override
        public void execute(String host, String user, String password, String cmd) throws BuildException {
            try {
                JSch jsch = new JSch();
                // the gateway authenticates with a private key
                String keyFile = "Tools/src/key/id_rsa";
                File f = new File(keyFile);
                if (!f.exists()) {
                    String msg = "Failed to find key " + keyFile + " from " + new File(".").getAbsolutePath();
                    // This BuildException is caught by the outer catch below and wrapped once
                    // more.
                    throw new BuildException(msg);
                }
                jsch.addIdentity(keyFile);

                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                jsch.setConfig("StrictHostKeyChecking", "yes");

                Session gateway = jsch.getSession(jumpUser, jumpHost, 22);
                // No password: the identity added above authenticates the gateway login.
                gateway.setUserInfo(getUserInfo(null));
                gateway.connect();


                Session endpoint = jsch.getSession(user, host, 22);
                endpoint.setProxy(new ProxySSH(gateway));
                endpoint.setUserInfo(getUserInfo(password));

                try {
                    endpoint.connect();
                } catch (JSchException e) {
                    System.err.println("Error while connecting to final endpoint " + host + " via the Fremont gateway. " +
                            " Check credentials for " + jumpUser + " on " + jumpHost);
                    throw new BuildException(e);
                }

                copyBuild(endpoint);

                ChannelExec channel = (ChannelExec) endpoint.openChannel("exec");
                channel.setCommand(cmd);

                StringBuilder out = new StringBuilder();
                StringBuilder err = new StringBuilder();

                waitOnStreams(out, err, channel);

                endpoint.disconnect();
                gateway.disconnect();

                System.out.println(out + "\n" + err);

            } catch (Exception e) {
                throw new BuildException(e);
            }
        }

    }

    /**
     * Connects straight to the target with no gateway and with password authentication only.
     */
    private class Springs extends Jumper {
        @Override
        public void execute(String host, String user, String password, String cmd) throws BuildException {
            try {
                JSch jsch = new JSch();
                Session session = jsch.getSession(user, host, 22);
                jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                // setConfig is static in JSch, so this setting applies to the whole JVM, as do the
                // instance-style calls in the other strategies.
                JSch.setConfig("StrictHostKeyChecking", "yes");
                session.setOutputStream(System.out);
                // Restricts this session to password authentication, so keys and
                // keyboard-interactive are not tried.
                session.setConfig("PreferredAuthentications", "password");
                session.setPassword(password);
                session.connect();
                copyBuild(session);

                ChannelExec channel = (ChannelExec) session.openChannel("exec");
                channel.setCommand(cmd);

                StringBuilder out = new StringBuilder();
                StringBuilder err = new StringBuilder();

                waitOnStreams(out, err, channel);

                session.disconnect();
                System.out.println(out + "\n" + err);
            } catch (Exception e) {
                throw new BuildException(e);
            }
        }
    }

    /**
     * One connection strategy per network; execute receives the task's host, user, password and
     * command and signals any failure with BuildException.
     */
    private abstract class Jumper {
        public abstract void execute(String host, String user, String password, String cmd) throws BuildException;
    }

    /**
     * Prints upload progress as whole percentages, once per change. count accumulates transferred
     * bytes, and percent is recomputed from the total and printed only when it rises. For max
     * 1000: after 5 bytes it prints 0% (up from -1), at 8 it prints nothing, and at 10 it prints
     * 1%. Every callback returns true, so the transfer is never cancelled.
     */
    public static class MyProgressMonitor implements SftpProgressMonitor {
        long count = 0;
        long max = 0;

        @Override
        public void init(int op, String src, String dest, long max) {
            this.max = max;
            // Resetting here lets one monitor instance track another transfer.
            count = 0;
            percent = -1;
        }

        private long percent = -1;

        @Override
        public boolean count(long count) {
            this.count += count;

            if (percent >= this.count * 100 / max) {
                return true;
            }
            percent = this.count * 100 / max;

            System.out.println(percent + "%");
            return true;
        }

        @Override
        public void end() {
            System.out.println("Done");
        }
    }

    /**
     * Carries a JSch session over a direct-tcpip channel of an already connected gateway session
     * instead of a socket. JSch calls connect with the target host and port and then talks through
     * the channel's streams. The socket factory and timeout arguments are ignored, and getSocket
     * returns null because no socket exists.
     */
    public class ProxySSH implements Proxy {

        private Session gateway;
        private ChannelDirectTCPIP channel;
        private InputStream iStream;
        private OutputStream oStream;

        public ProxySSH(Session gateway) {
            this.gateway = gateway;
        }

        @Override
        public void close() {
            // Disconnects only the tunnel channel; the gateway session stays open until its owner
            // closes it.
            channel.disconnect();
        }

        @Override
        public void connect(SocketFactory ignore, String host, int port, int timeout) throws Exception {
            channel = (ChannelDirectTCPIP) gateway.openChannel("direct-tcpip");
            channel.setHost(host);
            channel.setPort(port);
            iStream = channel.getInputStream();
            oStream = channel.getOutputStream();

            channel.connect();
        }

        @Override
        public InputStream getInputStream() {
            return iStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return oStream;
        }

        @Override
        public Socket getSocket() {
            return null;
        }

    }
}
