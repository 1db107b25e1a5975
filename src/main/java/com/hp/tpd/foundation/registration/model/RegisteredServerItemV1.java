package com.hp.tpd.foundation.registration.model;

/**
 * A registered server plugin (a web application beside this server), or one of its services.
 */
public class RegisteredServerItemV1 extends RegisteredItemV1 {
}
