/*
 * Supplies Joda-Time pattern strings for timestamps. They come from a SystemFormatsResolver once
 * one is registered, and otherwise are built from the fixed defaults below. Every getter reads the
 * shared volatile resolver on each call, so a resolver passed to setLocaleResolver takes effect at
 * once for all threads. Setting null returns every getter to the defaults. toStringEnglish works
 * with any pattern but pins the locale to English.
 */
package com.company.product.utils;

import com.company.product.services.i18n.core.SystemFormatsResolver;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The date and time patterns of the system's localisation settings, through the resolver that
 * reads them (set once Spring has built it). Before that, the default formats apply.
 */
public class LocaleUtils {

    private static final String DEFAULT_DATE = "MMM d, yyyy";
    private static final String DEFAULT_DATE_NY = "MMM d";
    private static final String DEFAULT_TIME = "HH:mm";
    private static final String DEFAULT_LONG_TIME = "HH:mm:ss";
    /**
     * In this Joda pattern the quoted UTC prints as literal text and ZZ prints as an offset with a
     * colon, giving for example "(UTC +02:00)".
     */
    private static final String UTC_OFFSET = "('UTC' ZZ)";

    /**
     * Volatile, so a resolver set on one thread is seen by getters on other threads without
     * locking.
     */
    private static volatile SystemFormatsResolver localeResolver;

    private LocaleUtils() {
    }

    public static void setLocaleResolver(SystemFormatsResolver resolver) {
        localeResolver = resolver;
    }

    /**
     * The date formatted by the pattern with English month and day names, whatever the locale.
     */
    public static String toStringEnglish(DateTime dateTime, String pattern) {
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.ENGLISH).print(dateTime);
    }

    public static String getTimestampFormat1() {
        // Without a resolver the default is "EEE, MMM d HH:mm": weekday, month and day without a
        // year, then 24-hour time. The other getters vary these parts by adding the year, the
        // seconds or the offset.
        return localeResolver != null ? localeResolver.getTimestampFormat1() : "EEE, " + DEFAULT_DATE_NY + " " + DEFAULT_TIME;
    }

    public static String getTimestampFormat3() {
        return localeResolver != null ? localeResolver.getTimestampFormat3() : "EEE, " + DEFAULT_DATE_NY + " " + DEFAULT_TIME + " " + UTC_OFFSET;
    }

    public static String getTimestampFormat4() {
        return localeResolver != null ? localeResolver.getTimestampFormat4() : DEFAULT_DATE_NY + " " + DEFAULT_TIME + " " + UTC_OFFSET;
    }

    public static String getTimestampFormat5() {
        return localeResolver != null ? localeResolver.getTimestampFormat5() : DEFAULT_DATE_NY + " " + DEFAULT_TIME;
    }

    public static String getTimestampFormat6() {
        return localeResolver != null ? localeResolver.getTimestampFormat6() : DEFAULT_DATE + " " + DEFAULT_TIME;
    }

    public static String getTimestampFormat7() {
        return localeResolver != null ? localeResolver.getTimestampFormat7() : DEFAULT_DATE + " " + DEFAULT_TIME + " " + UTC_OFFSET;
    }

    public static String getTimestampFormat9() {
        return localeResolver != null ? localeResolver.getTimestampFormat9() : "EEE, " + DEFAULT_DATE + " " + DEFAULT_TIME + " " + UTC_OFFSET;
    }

    public static String getTimestampFormat10() {
        return localeResolver != null ? localeResolver.getTimestampFormat10() : "EEE, " + DEFAULT_DATE + " " + DEFAULT_LONG_TIME + " " + UTC_OFFSET;
    }

    public static String getTimestampFormat12() {
        return localeResolver != null ? localeResolver.getTimestampFormat12() : DEFAULT_DATE_NY + " " + DEFAULT_LONG_TIME + " " + UTC_OFFSET;
    }
}
