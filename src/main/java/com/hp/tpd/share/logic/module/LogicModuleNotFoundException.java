package com.hp.tpd.share.logic.module;

import com.hp.tpd.share.BaseException;

/**
 * No logic module implements the interface for the requested API version (400: the client asked
 * for a version this server does not have).
 */
public class LogicModuleNotFoundException extends BaseException {

    private static final long serialVersionUID = 1L;

    public LogicModuleNotFoundException(String message, Throwable cause) {
        super(message, 400, cause);
    }
}
