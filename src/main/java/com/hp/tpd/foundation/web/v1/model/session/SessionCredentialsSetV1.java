package com.hp.tpd.foundation.web.v1.model.session;

/**
 * The parameters of a login: "username" and "password"; "adminLogin" true to log in as the local
 * administrator; "authMethod" "CERTIFICATE" with "localChallenge" for a login by client
 * certificate that the server itself makes.
 */
public interface SessionCredentialsSetV1 {
}
