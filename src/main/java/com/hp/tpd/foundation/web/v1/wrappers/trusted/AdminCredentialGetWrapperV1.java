package com.hp.tpd.foundation.web.v1.wrappers.trusted;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Whether the local administrator's credential is set: {"adminCredentialSet": true|false}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AdminCredentialGetWrapperV1 {

    private final boolean adminCredentialSet;

    public AdminCredentialGetWrapperV1(boolean adminCredentialSet) {
        this.adminCredentialSet = adminCredentialSet;
    }
}
