package com.hp.tpd.share.certificate;

import com.hp.tpd.share.BaseException;

/**
 * A keystore entry or certificate that cannot be found (404), read (400) or stored.
 */
public class StoreManagerException extends BaseException {

    private static final long serialVersionUID = 1L;

    public StoreManagerException(String message, int httpStatus) {
        super(message, httpStatus);
    }

    public StoreManagerException(String message, int httpStatus, Throwable cause) {
        super(message, httpStatus, cause);
    }
}
