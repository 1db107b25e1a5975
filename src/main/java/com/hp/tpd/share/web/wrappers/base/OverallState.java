package com.hp.tpd.share.web.wrappers.base;

/**
 * The overall state of an object or of an operation's result. Its localized text is the
 * registry message OverallState.&lt;name&gt;.
 */
public enum OverallState {
    NORMAL, DEGRADED, FAILED
}
