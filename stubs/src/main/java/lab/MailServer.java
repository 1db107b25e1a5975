package lab;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Stands in for the mail relay smtp.corp.example:25 that FlakeyTestDetector sends through. SubEtha
 * SMTP speaks plain SMTP; each message is written as received to a file
 * &lt;time&gt;-&lt;n&gt;-&lt;recipient&gt;.eml in the mail folder (one file per recipient).
 */
public class MailServer implements AutoCloseable {

    private final SMTPServer server;

    /** Writes the messages to folder. */
    public static MailServer start(File folder) throws IOException {
        return new MailServer(folder);
    }

    private MailServer(File folder) throws IOException {
        AtomicInteger count = new AtomicInteger();
        InetAddress address = InetAddress.getByName("smtp.corp.example");
        server = SMTPServer.port(25).bindAddress(address).hostName(address.getHostName())
                .messageHandler((context, from, to, data) -> {
                    File file = new File(folder, System.currentTimeMillis() + "-" + count.incrementAndGet() + "-" + to + ".eml");
                    try {
                        folder.mkdirs();
                        Files.write(file.toPath(), data);
                    } catch (IOException e) {
                        throw new RejectException(451, e.toString());
                    }
                }).build();
        server.start();
    }

    @Override
    public void close() {
        server.stop();
    }
}
