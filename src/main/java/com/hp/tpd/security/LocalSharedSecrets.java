package com.hp.tpd.security;

import java.security.SecureRandom;

/**
 * The secret that the server shares only with itself (in memory): it signs the local challenges.
 */
public enum LocalSharedSecrets {
    INSTANCE;

    private final SecureRandom random = new SecureRandom();

    private volatile byte[] secret = new byte[0];

    /** Replaces the secret with a new random one, so that the challenges signed before fail. */
    public void generateSecret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        secret = bytes;
    }

    byte[] getSecret() {
        return secret;
    }
}
