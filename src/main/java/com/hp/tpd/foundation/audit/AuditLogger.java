package com.hp.tpd.foundation.audit;

import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes audit entries to the audit log, the file audit.log in the server's base directory: one
 * JSON object a line.
 */
public class AuditLogger {

    private static final Logger logger = Logger.getLogger(AuditLogger.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Appends the entry to the audit log. A failure is logged, never thrown: the request it
     * records goes on.
     */
    public static synchronized void log(URI baseUri, AuditEntry entry) {
        File file = ServerConfig.getDataFile("audit.log");
        try {
            Files.write(file.toPath(), (mapper.writeValueAsString(entry) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.error("Cannot write the audit entry to " + file, e);
        }
    }
}
