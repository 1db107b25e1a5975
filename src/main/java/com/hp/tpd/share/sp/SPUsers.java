package com.hp.tpd.share.sp;

/**
 * The built-in users of the service processor.
 */
public enum SPUsers {
    ADMIN("admin");

    private final String name;

    SPUsers(String name) {
        this.name = name;
    }

    /** The user's login name. */
    public String getName() {
        return name;
    }
}
