package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;
import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.List;

/**
 * The audit log: the entries of the server's audit log, and the TCL API audit records of the
 * connected storage systems.
 */
public interface AuditLogLogic {

    /** The entries of the audit log, oldest first; for the local administrator only. */
    List<AuditEntry> getEntries(URI baseUri, String sessionToken) throws BaseException;

    /**
     * Adds the entry, from a session, or from the server itself when localChallenge is a valid
     * {@link com.hp.tpd.security.LocalChallenge} (else 403).
     */
    void addEntry(URI baseUri, String userSessionToken, String localChallenge, AuditEntry entry) throws BaseException;

    /** The TCL API audit records of all connected systems. */
    List<TclApiEntryV1> getTclApiEntries(URI baseUri, String sessionToken) throws BaseException;

    /** The TCL API audit records of the connected system at the address (404 when there is none). */
    List<TclApiEntryV1> getTclApiEntries(URI baseUri, String sessionToken, String systemIpAddress)
            throws BaseException;
}
