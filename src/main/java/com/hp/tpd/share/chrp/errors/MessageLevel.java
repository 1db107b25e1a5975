/*
 * Severity of a message; ResponseMessages.addMessage defaults to WARNING.
 */
package com.hp.tpd.share.chrp.errors;

public enum MessageLevel {
    INFO, WARNING, ERROR
}
