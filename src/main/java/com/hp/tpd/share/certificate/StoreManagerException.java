package com.hp.tpd.share.certificate;

import com.hp.tpd.share.BaseException;

/**
 * A keystore could not be read or changed.
 */
public class StoreManagerException extends BaseException {

    private static final long serialVersionUID = 1L;

    public StoreManagerException(String message, Throwable cause) {
        super(message, 500, cause);
    }
}
