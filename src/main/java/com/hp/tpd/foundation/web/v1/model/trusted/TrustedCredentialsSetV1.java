package com.hp.tpd.foundation.web.v1.model.trusted;

/**
 * The parameters of an array connection: "systemAddress", "username", "password", "connect" (true
 * or 1 to connect, false or 0 to disconnect), "secure", "save", and "certFingerprint" with
 * "certValidated" to validate the array's certificate; "uidList" names the connections that a
 * change of several applies to.
 */
public interface TrustedCredentialsSetV1 {
}
