package com.hp.tpd.share.server;

import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The UUID of this server installation: made on first use and kept in the file serveruuid in the
 * server's base directory.
 */
public class ServerUuid {

    private static final Logger logger = Logger.getLogger(ServerUuid.class);

    /**
     * The server's UUID, or null when it can be neither read nor kept.
     */
    public static synchronized String getServerUuid() {
        File file = ServerConfig.getDataFile("serveruuid");
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            logger.error("Cannot keep the server UUID in " + file, e);
            return null;
        }
    }
}
