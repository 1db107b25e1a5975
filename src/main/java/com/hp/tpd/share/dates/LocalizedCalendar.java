package com.hp.tpd.share.dates;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time as the people of a locale read it.
 */
public class LocalizedCalendar {

    private final Calendar time;

    private final Locale locale;

    /** The time as the people of the server's locale read it. */
    public LocalizedCalendar(Calendar time) {
        this(time, Locale.getDefault());
    }

    public LocalizedCalendar(Calendar time, Locale locale) {
        this.time = time;
        this.locale = locale;
    }

    /** The date and time in the locale's medium form, in the time's time zone. */
    public String getLocalizedDatetime() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        format.setTimeZone(time.getTimeZone());
        return format.format(time.getTime());
    }
}
