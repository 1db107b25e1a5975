package lab;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.threads.ThreadUtils;
import org.apache.sshd.server.channel.ChannelSessionFactory;
import org.apache.sshd.server.forward.DirectTcpipFactory;
import org.apache.sshd.server.forward.TcpipServerChannel;

/**
 * Stand-ins for the simulator pool's SSH hosts, as pool.properties says: the jump host (port 22; its
 * account logs in by password and opens direct-tcpip channels), and the simulators, one SSH host on
 * port 22 of each guest address that the pool's vCenter hands out, where the simulator's user runs
 * showsysmgr: "System is up and running from (boot time)" while the VM of that vCenter with the
 * address is powered on. Behind the jump host, port 3869 of a simulator (its alternate SSH port)
 * leads to its SSH host on port 22: on this one machine, port 3869 of every address is left to the
 * tools' own forwards (Simulator bootstrap listens on 0.0.0.0:3869).
 */
public class SimulatorPool {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
            .withZone(ZoneOffset.UTC);

    public static List<SshHost> start(File dataDir, VCenter vcenter) throws Exception {
        Properties props = new Properties();
        try (FileReader in = new FileReader(new File(dataDir, "pool.properties"))) {
            props.load(in);
        }
        List<SshHost> hosts = new ArrayList<>();
        String[] jump = props.getProperty("jump.login").split(":", 2);
        SshHost jumpHost = new SshHost(dataDir, 22, props.getProperty("jump.host")).passwords(Map.of(jump[0], jump[1]))
                .forwarding();
        jumpHost.sshd.setChannelFactories(List.of(ChannelSessionFactory.INSTANCE, new DirectTcpipFactory() {
            @Override
            public Channel createChannel(Session session) {
                return new TcpipServerChannel(getType(), ThreadUtils.noClose(getExecutorService())) {
                    @Override
                    protected org.apache.sshd.client.future.OpenFuture doInit(Buffer buffer) {
                        Buffer to = new ByteArrayBuffer();
                        to.putString(buffer.getString());
                        int port = buffer.getInt();
                        to.putInt(port == 3869 ? 22 : port);
                        to.putBuffer(buffer);
                        return super.doInit(to);
                    }
                };
            }
        }));
        hosts.add(jumpHost.start());
        String[] login = props.getProperty("simulator.login").split(":", 2);
        for (String address : vcenter.addresses()) {
            hosts.add(new SshHost(dataDir, 22, address).passwords(Map.of(login[0], login[1]))
                    .exec((user, command, in, out, err) -> {
                        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
                        if (!command.trim().equals("showsysmgr")) {
                            new PrintStream(err, true, StandardCharsets.UTF_8).println("Invalid command: " + command);
                            return 1;
                        }
                        Instant boot = vcenter.bootTime(address);
                        print.println(boot == null ? "System is not running" : "System is up and running from "
                                + TIME.format(boot));
                        return 0;
                    }).start());
        }
        return hosts;
    }
}
