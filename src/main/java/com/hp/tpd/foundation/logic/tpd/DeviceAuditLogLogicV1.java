/*
 * Serves the audit log and the arrays' TCL API audit records. getEntries parses each line of the
 * data file audit.log as a JSON AuditEntry. addEntry checks who sends an entry and then passes it
 * to AuditLogger. getTclApiEntries gathers records from the arrays that the TPDApi array manager
 * knows. Reading the log takes a local administrator's session, adding takes either a session or
 * the local processes' challenge, and the TCL API records take any valid session.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.AuditLogger;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.AuditLogLogic;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.array.TPDTclApiAudit;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The audit log logic of API version 1: the entries are the lines of the audit log that
 * {@link AuditLogger} writes; the TCL API records are those of the connected arrays.
 */
public class DeviceAuditLogLogicV1 implements AuditLogLogic {

    /**
     * Shared by all instances; only readValue is called on it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public List<AuditEntry> getEntries(URI baseUri, String sessionToken) throws BaseException {
        // Only a local administrator's session may read the log, and the check throws before the
        // file is touched.
        SessionCommunicator.checkLocalAdmin(sessionToken);
        File file = ServerConfig.getDataFile("audit.log");
        List<AuditEntry> entries = new ArrayList<AuditEntry>();
        // AuditLogger writes a line while it holds its class's lock: no half line is read
        synchronized (AuditLogger.class) {
            try {
                // A missing file reads as no lines, so the answer is an empty list rather than an
                // error.
                for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                        : new ArrayList<String>()) {
                    // Each line holds one entry as JSON; a line that does not parse raises a
                    // Jackson IOException, which ends the whole read with a 500.
                    entries.add(mapper.readValue(line, AuditEntry.class));
                }
            } catch (IOException e) {
                throw new BaseException("Cannot read the audit log " + file, 500, e);
            }
        }
        return entries;
    }

    @Override
    public void addEntry(URI baseUri, String userSessionToken, String localChallenge, AuditEntry entry)
            throws BaseException {
        // A non-null challenge is the local processes' way in and needs no session; the entry is
        // then logged with whatever user session it already carries.
        if (localChallenge != null) {
            // the local processes' challenge is the one the lockbox keeps, as for the trusted service
            String localSecret;
            try {
                localSecret = LockBoxFactory.<String>getInstance("lockbox").get("local_audit_challenge");
            } catch (LockBoxException e) {
                throw new BaseException(e);
            }
            // While the lockbox holds no secret, every challenge is refused with a 403.
            if (localSecret == null || !localSecret.equals(localChallenge)) {
                throw new BaseException("Invalid local challenge", HttpURLConnection.HTTP_FORBIDDEN);
            }
        } else {
            // Without a challenge the token must be a valid session, and it becomes the entry's
            // user session, overriding any the caller set.
            SessionCommunicator.checkSessionToken(userSessionToken);
            entry.setUserSession(userSessionToken);
        }
        AuditLogger.log(baseUri, entry);
    }

    @Override
    public List<TclApiEntryV1> getTclApiEntries(URI baseUri, String sessionToken) throws BaseException {
        // A null address means every array and never gives a 404.
        return getTclApiEntries(baseUri, sessionToken, null);
    }

    @Override
    public List<TclApiEntryV1> getTclApiEntries(URI baseUri, String sessionToken, String systemIpAddress)
            throws BaseException {
        SessionCommunicator.checkSessionToken(sessionToken);
        List<TclApiEntryV1> entries = new ArrayList<TclApiEntryV1>();
        boolean found = false;
        for (TPDStorageArray array : TPDApi.getInstance().getArrayManager().getAllArrays()) {
            // An array matches by any of its addresses; found is set even when the array has no
            // records, so a known address with none answers an empty list.
            if (systemIpAddress == null || array.getAddresses().contains(systemIpAddress)) {
                found = true;
                for (TPDTclApiAudit audit : array.getTclApiAudit()) {
                    entries.add(new TclApiEntryV1(array, audit));
                }
            }
        }
        if (!found && systemIpAddress != null) {
            throw ErrorsUtil.makeObjectNotFound("system", systemIpAddress);
        }
        return entries;
    }
}
