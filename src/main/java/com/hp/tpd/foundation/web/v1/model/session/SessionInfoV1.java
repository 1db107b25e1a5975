/*
 * Holds one row of the session list, with every field set once by the constructor. Each field is
 * written to JSON under the name in its getter's JsonProperty. The dates arrive as ready-formatted
 * strings, so no date handling happens here. compareTo orders rows by their id.
 */
package com.hp.tpd.foundation.web.v1.model.session;

import com.hp.tpd.share.web.wrappers.base.BaseGetWrapper;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One open session as the session list shows it: its id (not its token), its user and client,
 * when it was created and last used (in the reader's format locale).
 */
public class SessionInfoV1 extends BaseGetWrapper<SessionInfoV1> {

    private final String id;
    private final String userName;
    private final boolean localAdmin;
    private final String clientIp;
    private final String creationDate;
    private final String lastAccessDate;

    public SessionInfoV1(String id, String userName, boolean localAdmin, String clientIp, String creationDate,
            String lastAccessDate) {
        this.id = id;
        this.userName = userName;
        this.localAdmin = localAdmin;
        this.clientIp = clientIp;
        this.creationDate = creationDate;
        this.lastAccessDate = lastAccessDate;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("userName")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("localAdmin")
    public boolean isLocalAdmin() {
        return localAdmin;
    }

    @JsonProperty("clientIp")
    public String getClientIp() {
        return clientIp;
    }

    @JsonProperty("creationDate")
    public String getCreationDate() {
        return creationDate;
    }

    @JsonProperty("lastAccessDate")
    public String getLastAccessDate() {
        return lastAccessDate;
    }

    @Override
    public int compareTo(SessionInfoV1 other) {
        // Compares ids as numbers, not as text: "9" comes before "10", where string order would
        // put "10" first. An id that is not a decimal int, such as null, empty, letters or a value
        // beyond int range, makes parseInt throw NumberFormatException, and that aborts a sort of
        // the list.
        return Integer.compare(Integer.parseInt(id), Integer.parseInt(other.id));
    }
}
