package com.hp.tpd.share.lockbox;

/**
 * A lockbox could not be read or written: its file or key is missing, damaged or does not match.
 * It is not a BaseException: callers decide what it becomes.
 */
public class LockBoxException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockBoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
