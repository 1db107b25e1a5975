package com.hp.tpd.foundation.web.v1.wrappers.session;

import com.hp.tpd.foundation.web.v1.model.session.SessionLocalesV1;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * What a client shows before and at login, as JSON (what is not set is left out).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SessionLocalesWrapperV1 implements SessionLocalesV1 {

    private String locale;
    private String formatLocale;
    private boolean isSP;
    private boolean isMM;
    private boolean logoutLinkEnabled;
    private boolean adminConsoleLinkEnabled;
    private String SPVersion;
    private String loginBannerMsg;
    private String sessionToken;
    private String username;

    @Override
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public void setFormatLocale(String formatLocale) {
        this.formatLocale = formatLocale;
    }

    @Override
    public void setIsSP(boolean isSP) {
        this.isSP = isSP;
    }

    @Override
    public void setIsMM(boolean isMM) {
        this.isMM = isMM;
    }

    @Override
    public void setLogoutLinkEnabled(boolean logoutLinkEnabled) {
        this.logoutLinkEnabled = logoutLinkEnabled;
    }

    @Override
    public void setAdminConsoleLinkEnabled(boolean adminConsoleLinkEnabled) {
        this.adminConsoleLinkEnabled = adminConsoleLinkEnabled;
    }

    @Override
    public void setSPVersion(String spVersion) {
        this.SPVersion = spVersion;
    }

    @Override
    public void setLoginBannerMsg(String loginBannerMsg) {
        this.loginBannerMsg = loginBannerMsg;
    }

    @Override
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }
}
