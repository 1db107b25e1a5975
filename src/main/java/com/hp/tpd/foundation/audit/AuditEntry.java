/*
 * Holds one audit-log record, which AuditLogger writes as a JSON line. Jackson reads and writes
 * the fields directly (field visibility ANY), so fields with no getter, such as userSession and
 * objectTypeLabel, are still serialized. The two filling constructors share their common fields,
 * and the setters let a caller complete or correct an entry after it is built.
 */
package com.hp.tpd.foundation.audit;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One record of the audit log: who did what to which object, with what result, and when.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AuditEntry {

    /**
     * Set to the creation moment in epoch milliseconds. No setter changes it, so only Jackson's
     * direct field access can replace it when an entry is read back.
     */
    private long time = System.currentTimeMillis();
    private String systemName;
    private String user;
    private String userSession;
    private String action;
    private String objectType;
    private String objectName;
    private String result;
    private String severity;
    private String objectTypeLabel;
    private String clientAddress;
    private String details;

    /**
     * Needed by Jackson to build an entry before filling its fields from JSON.
     */
    public AuditEntry() {
    }

    public AuditEntry(String systemName, String user, String userSession, String action, String objectType,
            String objectName, String result, String severity, String objectTypeLabel) {
        this.systemName = systemName;
        this.user = user;
        this.userSession = userSession;
        this.action = action;
        this.objectType = objectType;
        this.objectName = objectName;
        this.result = result;
        this.severity = severity;
        this.objectTypeLabel = objectTypeLabel;
    }

    /**
     * The parameter order differs from the nine-argument constructor: clientAddress comes second,
     * user fourth, objectTypeLabel right after objectType, and severity last. A positional caller
     * must follow this order, or values land in the wrong fields without any error.
     */
    public AuditEntry(String systemName, String clientAddress, String userSession, String user, String action,
            String objectType, String objectTypeLabel, String objectName, String result, String details,
            String severity) {
        // Delegates so the nine shared fields are assigned in one place, then adds the two fields
        // the shorter constructor leaves null.
        this(systemName, user, userSession, action, objectType, objectName, result, severity, objectTypeLabel);
        this.clientAddress = clientAddress;
        this.details = details;
    }

    public long getTime() {
        return time;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getUser() {
        return user;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getAction() {
        return action;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getResult() {
        return result;
    }

    public String getSeverity() {
        return severity;
    }

    public String getDetails() {
        return details;
    }

    public void setUserSession(String userSession) {
        this.userSession = userSession;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
