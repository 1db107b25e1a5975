package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.foundation.web.v1.model.certificates.ServerCertificateSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.net.URI;
import java.util.List;

/**
 * The server's certificates: the web server's (the one it serves HTTPS with), the mutual one it
 * presents to arrays, the client and array certificates it trusts (by alias), and the signing
 * request of the web server's key. Each call is made for a session (its token); an unknown alias
 * is a 404.
 */
public interface CertificateLogic {

    CertificateV1 getWebServerCertificate(URI baseUri, String token) throws BaseException;

    /** Replaces the web server's certificate (served from the next start). */
    CertificateV1 importWebServerCertificate(URI baseUri, String token, JsonActionParameters<ServerCertificateSetV1> params)
            throws BaseException;

    /** The fields of the certificate of the parameters, as name and value. */
    List<PreferenceWrapperV1> decodeWebServerCertificate(URI baseUri, String token,
            JsonActionParameters<ServerCertificateSetV1> params) throws BaseException;

    /** Replaces the web server's certificate with a new self-signed one. */
    void resetServerCertificate(URI baseUri, String token) throws BaseException;

    CertificateV1 getTpdMutualCertificate(URI baseUri, String token) throws BaseException;

    CertificateV1 importTpdMutualCertificate(URI baseUri, String token, JsonActionParameters<ServerCertificateSetV1> params)
            throws BaseException;

    List<CertificateV1> getClientCertificates(URI baseUri, String token) throws BaseException;

    CertificateV1 getClientCertificate(URI baseUri, String token, String alias) throws BaseException;

    CertificateV1 importClientCertificate(URI baseUri, String token, JsonActionParameters<CertificateSetV1> params)
            throws BaseException;

    void deleteClientCertificate(URI baseUri, String token, String alias) throws BaseException;

    List<CertificateV1> getArrayCertificates(URI baseUri, String token) throws BaseException;

    CertificateV1 getArrayCertificate(URI baseUri, String token, String alias) throws BaseException;

    CertificateV1 importArrayCertificate(URI baseUri, String token, JsonActionParameters<CertificateSetV1> params)
            throws BaseException;

    void deleteArrayCertificate(URI baseUri, String token, String alias) throws BaseException;

    /** Makes a new key and its signing request (etc/csr/server.csr), replacing an outstanding one. */
    CSRV1 generateCSR(CSRV1 csr) throws BaseException;

    /** The outstanding signing request; 404 when there is none. */
    CSRV1 getCSRDetails() throws BaseException;
}
