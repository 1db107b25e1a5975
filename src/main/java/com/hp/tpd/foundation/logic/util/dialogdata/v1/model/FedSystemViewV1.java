package com.hp.tpd.foundation.logic.util.dialogdata.v1.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One system of the dialog that removes systems: the connection's UID, the system's name (the
 * array's name while connected, else the address it was added by), its WWN while connected, and
 * the connection state.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class FedSystemViewV1 {

    private final String uid;
    private final String systemName;
    private final String systemWWN;
    private final String connectionState;

    public FedSystemViewV1(String uid, String systemName, String systemWWN, String connectionState) {
        this.uid = uid;
        this.systemName = systemName;
        this.systemWWN = systemWWN;
        this.connectionState = connectionState;
    }
}
