package com.hp.tpd.foundation.web.v1.model.session;

/**
 * What a client shows before and at login: its locales (the names of their core JavaScript
 * resources), the platform, which links it offers, the login banner, and the session of a login
 * by client certificate.
 */
public interface SessionLocalesV1 {

    void setLocale(String locale);

    void setFormatLocale(String formatLocale);

    void setIsSP(boolean isSP);

    void setIsMM(boolean isMM);

    void setLogoutLinkEnabled(boolean logoutLinkEnabled);

    void setAdminConsoleLinkEnabled(boolean adminConsoleLinkEnabled);

    void setSPVersion(String spVersion);

    void setLoginBannerMsg(String loginBannerMsg);

    void setSessionToken(String sessionToken);

    void setUsername(String username);
}
