package com.hp.tpd.share.sp;

/**
 * The built-in users of the service processor.
 */
public enum SPUsers {

    /** The administrator, the one user that may change the server's certificates. */
    ADMIN("admin");

    private final String name;

    SPUsers(String name) {
        this.name = name;
    }

    /** The login name. */
    public String getName() {
        return name;
    }
}
