package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.logic.util.dialogdata.v1.model.FedSystemViewV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.trusted.TrustedCredentialsSetWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.security.wrappers.CertificateWrapperV1;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

/**
 * The server's connections to storage arrays: the trusted credentials (address, user and password
 * of each array, named by a UID) and the certificates of the arrays. The server connects to an
 * array only when the certificate the array presents is validated; until then the connection
 * waits in the detail state CERT_VALIDATION_NEEDED with that certificate's fingerprint.
 */
public interface TrustedConnectionsLogic {

    List<TrustedCredentialsGetV1> getTrustedCredentials() throws BaseException;

    /** Adds the credential and, when "connect" is set, connects it. */
    TrustedCredentialsGetV1 create(JsonActionParameters<TrustedCredentialsSetV1> params, SessionLogic sessionLogic)
            throws BaseException;

    /** A 404 when there is no credential of that UID. */
    TrustedCredentialsGetV1 getTrustedCredential(String uid) throws BaseException;

    /** The WWN of the array connected at that IP address, null when none is. */
    String getSystemWWN(String ipAddress) throws BaseException;

    /** Trusts the certificates of that fingerprint from now on. */
    void storeValidatedCertificate(String certFingerprint) throws BaseException;

    /**
     * Takes the credential's new user and password, if given, and connects it again, or
     * disconnects it ("connect"); the sessions are told of a disconnect with the reason. A
     * connection whose certificate is not validated is a CertificateValidationException (400).
     */
    TrustedCredentialsGetV1 update(URI baseUri, String sessionToken, String username, String uid,
            JsonActionParameters<TrustedCredentialsSetV1> params, SessionLogic sessionLogic, Boolean waitForDisconnect,
            Boolean removeFromCache, String reason) throws BaseException;

    /** Disconnects and removes the credential. */
    void remove(String uid) throws BaseException;

    /** No longer trusts, nor waits to validate, the certificate. */
    void removeCertificate(String certFingerprint) throws BaseException;

    /** The certificate an array presented that waits for validation, null when none has that fingerprint. */
    CertificateWrapperV1 getCertificateToValidate(String certFingerprint) throws BaseException;

    /** Those of the fingerprints' certificates that wait for validation, null when none does. */
    List<CertificateWrapperV1> getCertificatesToValidate(List<String> certFingerprints) throws BaseException;

    /** Disconnects and removes every credential. */
    void disconnectAndRemove() throws BaseException;

    /** The systems of the credentials, as the dialog that removes systems shows them. */
    List<FedSystemViewV1> getFederatedSystems() throws BaseException;

    /** Connects or disconnects each credential of the wrapper's uidList; the updated ones by UID. */
    Map<String, TrustedCredentialsGetV1> updateConnections(String sessionToken, URI baseUri, String username,
            TrustedCredentialsSetWrapperV1 wrapper, SessionLogic sessionLogic, Boolean waitForDisconnect, String reason)
            throws BaseException;

    /** Disconnects and removes the credentials; the error of each that failed, by UID. */
    Map<String, String> removeConnections(List<String> uids, String sessionToken, UriInfo uriInfo, String reason)
            throws BaseException;

    /** Connects again, at the server's start, each saved credential that is to be connected. */
    void reconnect() throws BaseException;
}
