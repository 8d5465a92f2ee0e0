/*
 * Static Joda-Time helpers that read the current time, view one instant in another zone, move a
 * local time to another zone, copy values and take differences. The null-tolerant overloads return
 * null for a null time, and the overloads that take a zone id delegate to the overloads that take
 * a zone.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Date and time helpers. The program keeps its times as Joda DateTime in UTC.
 */
public class DatetimeUtils {

    private DatetimeUtils() {
    }

    /**
     * Now, in UTC.
     */
    public static DateTime getCurrentDatetime() {
        // Reads the system clock each call, so two calls can differ.
        return new DateTime(DateTimeZone.UTC);
    }

    public static DateTime getCurrentDatetimeInTz(DateTimeZone zone) {
        return new DateTime(zone);
    }

    /**
     * Now, in the zone of the given id (the JVM's zone for null).
     */
    public static DateTime getCurrentDatetimeInTz(@N String zoneId) {
        // An id Joda does not know makes forID throw IllegalArgumentException.
        return new DateTime(DateTimeZone.forID(zoneId));
    }

    /**
     * Now, in UTC, formatted by the given pattern.
     */
    public static String getCurrentDatetimeStr(String pattern) {
        // The text uses the UTC date and time, so with "yyyyMMdd" it can show a different day from
        // the local one near midnight.
        return DateTimeFormat.forPattern(pattern).print(getCurrentDatetime());
    }

    /**
     * The same instant seen in another zone.
     */
    public static DateTime toTimezone(@N DateTime dateTime, DateTimeZone zone) {
        return dateTime == null ? null : dateTime.withZone(zone);
    }

    /**
     * The same instant seen in the zone of the given id (the JVM's zone for null).
     */
    public static DateTime toTimezone(@N DateTime dateTime, @N String zoneId) {
        return toTimezone(dateTime, DateTimeZone.forID(zoneId));
    }

    /**
     * The same local date and time, read in another zone (a different instant).
     */
    public static DateTime changeTimezone(@N DateTime dateTime, DateTimeZone zone) {
        // 10:00 UTC moved to +02:00 keeps the fields and gives 10:00+02:00, which is 08:00 UTC.
        return dateTime == null ? null : dateTime.withZoneRetainFields(zone);
    }

    public static DateTime copy(@N DateTime dateTime) {
        // The copy keeps the instant and the zone.
        return dateTime == null ? null : new DateTime(dateTime.getMillis(), dateTime.getZone());
    }

    /**
     * The time of day, as HH:mm:ss in the JVM's zone.
     */
    public static String getTimeFromDate(Date date) {
        // new DateTime(Date) takes the JVM's default zone, so the text depends on the server's
        // zone setting.
        return DateTimeFormat.forPattern("HH:mm:ss").print(new DateTime(date));
    }

    /**
     * Whole days from the first to the second time (negative when the second is earlier).
     */
    public static long getDateDifferenceDays(long fromMillis, long toMillis) {
        // toDays truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1.
        return TimeUnit.MILLISECONDS.toDays(toMillis - fromMillis);
    }

    public static long getDateDifferenceMs(DateTime from, DateTime to) {
        // Positive when to is later, in milliseconds; a null argument throws.
        return to.getMillis() - from.getMillis();
    }
}
