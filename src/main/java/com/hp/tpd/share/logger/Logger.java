package com.hp.tpd.share.logger;

import org.apache.logging.log4j.LogManager;

/**
 * Logging facade over log4j2. The logger is named after the class or the given name.
 */
public class Logger {

    private final org.apache.logging.log4j.Logger log;

    private Logger(org.apache.logging.log4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LogManager.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(LogManager.getLogger(name));
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(String message) {
        log.debug(message);
    }

    public void info(String message) {
        log.info(message);
    }

    /**
     * Formats with String.format placeholders, only when info is enabled.
     */
    public void infof(String format, Object... args) {
        if (log.isInfoEnabled()) {
            log.info(String.format(format, args));
        }
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }
}
