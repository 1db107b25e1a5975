package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.net.URI;

/**
 * The certificates of the server.
 */
public interface CertificateLogic {

    /**
     * Makes the certificate of the parameter certificateData (PEM) the web server's, with the
     * authority chain of the parameter authorityChain (CertificateSetWrapperV1s).
     */
    Object importWebServerCertificate(URI baseUri, String token, JsonActionParameters<?> params) throws BaseException;
}
