/*
 * Declares one getter per exposed system timestamp format, each returning a Joda pattern string;
 * only the numbered formats listed here can be requested through it.
 */
package com.company.product.services.i18n;

/**
 * Gives the Joda date-time patterns of the configured system formats (see SystemFormatsResolver),
 * which LocaleUtils hands to its static callers.
 */
public interface LocaleResolver {

    String getTimestampFormat1();

    String getTimestampFormat3();

    String getTimestampFormat4();

    String getTimestampFormat5();

    String getTimestampFormat6();

    String getTimestampFormat7();

    String getTimestampFormat9();

    String getTimestampFormat10();

    String getTimestampFormat12();
}
