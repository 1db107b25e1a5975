package com.hp.tpd.foundation.audit.server;

/**
 * How the audit log is shown.
 */
public class AuditLogConfig {

    /** The audit entry properties that are the CSV columns of the audit log, in order. */
    public static final String[] auditColumns = { "time", "systemName", "user", "clientAddress", "action",
            "objectType", "objectName", "result", "severity", "details" };
}
