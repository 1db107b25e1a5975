package com.hp.tpd.share.locale;

import java.util.Locale;

/**
 * The locales of a session: the one its text is shown in and the one its numbers and dates are
 * formatted in.
 */
public class SessionLocale {

    private final Locale locale;

    private final Locale formatLocale;

    public SessionLocale(Locale locale, Locale formatLocale) {
        this.locale = locale;
        this.formatLocale = formatLocale;
    }

    public Locale getLocale() {
        return locale;
    }

    public Locale getFormatLocale() {
        return formatLocale;
    }

    /** The name of the client's core JavaScript resources of the locale: its language tag in lower case ("en-us"). */
    public static String getCoreJavaScriptResourceName(Locale locale) {
        return locale.toLanguageTag().toLowerCase(Locale.ROOT);
    }
}
