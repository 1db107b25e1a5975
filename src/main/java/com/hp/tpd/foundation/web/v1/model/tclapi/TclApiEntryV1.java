package com.hp.tpd.foundation.web.v1.model.tclapi;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.array.TPDTclApiAudit;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One record of a storage system's TCL API audit log: when (UTC), which user from which client
 * ran which command, and its result.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class TclApiEntryV1 {

    private final String systemName;
    private final String systemWWN;
    private final String time;
    private final String user;
    private final String clientAddress;
    private final String result;
    private final String command;

    public TclApiEntryV1(TPDStorageArray array, TPDTclApiAudit audit) {
        systemName = array.getName();
        systemWWN = array.getUID();
        time = audit.time();
        user = audit.user();
        clientAddress = audit.clientAddress();
        result = audit.result();
        command = audit.command();
    }
}
