/*
 * Formats sizes, bit rates, durations, dates, percentages and short texts for display. Sizes and
 * bit rates share one path: a unit is picked and the value is scaled to it. formatNumber then
 * renders the value with up to two decimals, and MessageFormat places number and unit into the
 * pattern. Number symbols, dates and labels come from Lang, so the output follows the current
 * language.
 */
package com.company.product.utils;

import com.company.product.services.i18n.Lang;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Renders numbers, sizes, durations and dates as short texts for logs, events and reports.
 */
public class RenderingUtils {

    /**
     * Units of data sizes, with their size in bytes.
     */
    public enum DATA_SIZE {
        /**
         * Binary multiples: each unit is 1024 times the previous one.
         */
        B(1L), KB(1L << 10), MB(1L << 20), GB(1L << 30), TB(1L << 40), PB(1L << 50);

        private final long bytes;

        DATA_SIZE(long bytes) {
            this.bytes = bytes;
        }

        public long getBytes() {
            return bytes;
        }
    }

    /**
     * Decimal multiples: each step divides by 1000, unlike DATA_SIZE.
     */
    private static final String[] BIT_RATE_UNITS = {"bit/s", "Kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"};

    /**
     * "{0} {1}": the number and its unit.
     */
    private static final String DEFAULT_VALUE_PATTERN = "{0} {1}";

    private static final String EMPTY = "-";

    /**
     * E.g. 1536 gives "1.5 KB".
     */
    public static String prettyBytes(long bytes) {
        return prettyBytes(null, bytes);
    }

    /**
     * The pattern places the number as {0} and the unit as {1}; null gives "{0} {1}".
     */
    public static String prettyBytes(String pattern, long bytes) {
        DATA_SIZE unit = DATA_SIZE.B;
        // Keeps the largest unit not above the size. For example, 1536 reaches B and KB but not
        // MB, so it is shown in KB. Sizes below 1 byte in magnitude, including 0, stay in B.
        for (DATA_SIZE size : DATA_SIZE.values()) {
            if (Math.abs(bytes) >= size.getBytes()) {
                unit = size;
            }
        }
        return prettyBytes(pattern, bytes, unit);
    }

    /**
     * The bytes in the given unit, e.g. (null, 3221225472, GB) gives "3 GB".
     */
    public static String prettyBytes(String pattern, long bytes, DATA_SIZE unit) {
        return MessageFormat.format(pattern == null ? DEFAULT_VALUE_PATTERN : pattern,
                formatNumber((double) bytes / unit.getBytes()), unit.name());
    }

    /**
     * A size given in gigabytes, e.g. 20 gives "20 GB".
     */
    public static String prettyGBytes(long gigabytes) {
        // Always shown in GB, even for 1024 or more.
        return prettyBytes(null, gigabytes * DATA_SIZE.GB.getBytes(), DATA_SIZE.GB);
    }

    /**
     * E.g. 2500000 gives "2.5 Mbit/s".
     */
    public static String prettyBiPS(long bitsPerSecond) {
        return prettyBitRate(null, bitsPerSecond);
    }

    /**
     * A speed given in bytes per second, shown in bits per second with the pattern of
     * prettyBytes.
     */
    public static String prettySpeedToBiPSFromBytePS(String pattern, long bytesPerSecond) {
        // Multiplies by 8 to turn bytes into bits: 125000 bytes/s becomes 1000000 bit/s, shown as
        // "1 Mbit/s".
        return prettyBitRate(pattern, bytesPerSecond * 8);
    }

    /**
     * E.g. 3723 gives "1h 2m 3s"; zero gives "0s".
     */
    public static String prettySeconds(long seconds) {
        // Each part is the remainder within the next larger unit. For example, 90061 gives 1 day,
        // 1 hour, 1 minute and 1 second: "1d 1h 1m 1s".
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;

        StringBuilder result = new StringBuilder();
        if (days != 0) {
            result.append(days).append("d ");
        }
        if (hours != 0) {
            result.append(hours).append("h ");
        }
        if (minutes != 0) {
            result.append(minutes).append("m ");
        }
        // Seconds are shown when non-zero or when no other part was, which is what makes 0 render
        // as "0s". Zero parts in between are left out, so 3601 gives "1h 1s".
        if (rest != 0 || result.length() == 0) {
            result.append(rest).append("s");
        }
        // trim removes the trailing space that remains when the seconds are omitted, so 3600 gives
        // "1h".
        return result.toString().trim();
    }

    /**
     * Under a second in milliseconds, e.g. "250ms", else as prettySeconds.
     */
    public static String prettyMilliseconds(long milliseconds) {
        return Math.abs(milliseconds) < 1000 ? milliseconds + "ms" : prettySeconds(milliseconds / 1000);
    }

    /**
     * A duration in milliseconds as "hh:mm:ss", e.g. 3723000 gives "01:02:03".
     */
    public static String prettyDuration(long milliseconds) {
        long seconds = milliseconds / 1000;
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00". %02d only pads a number;
        // it never cuts one.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * The date with the Joda pattern in the current language; a null date renders now.
     */
    public static String prettyDate(DateTime date, String pattern) {
        return (date == null ? DateTime.now() : date).toString(pattern, Lang.getLocale());
    }

    /**
     * Milliseconds from now back to the date, negative for a date after now; 0 for a null date.
     */
    public static long msRelative(DateTime date, DateTime now) {
        return date == null ? 0L : now.getMillis() - date.getMillis();
    }

    /**
     * The day of the date relative to today, e.g. "today", "in 5 days" or "2 days ago".
     */
    public static String dateStrShortRelated(DateTime when) {
        // Both ends are moved to the start of their day, so the count is in calendar days: any
        // time tomorrow gives 1, whatever the hour is now.
        int days = Days.daysBetween(DateTime.now().withTimeAtStartOfDay(), when.withTimeAtStartOfDay()).getDays();
        if (days == 0) {
            return Lang.get("utils.rendering.date.today");
        }
        return days > 0 ? Lang.get("utils.rendering.date.in.days", days) : Lang.get("utils.rendering.date.days.ago", -days);
    }

    /**
     * A fraction as percent, e.g. 0.456 gives "46%".
     */
    public static String percentToStr(double fraction) {
        // Rounds half up: 0.125 gives 12.5, which rounds to "13%".
        return Math.round(fraction * 100) + "%";
    }

    /**
     * The part of the whole as percent; a whole of 0 gives "0%".
     */
    public static String percentToStr(long part, long whole) {
        return percentToStr(whole == 0 ? 0 : (double) part / whole);
    }

    /**
     * The value, or "-" when it is null or empty.
     */
    public static String prettyEmpty(String value) {
        return value == null || value.isEmpty() ? EMPTY : value;
    }

    public static String prettyBoolean(boolean value) {
        return Lang.get(value ? "utils.rendering.yes" : "utils.rendering.no");
    }

    /**
     * The text cut to maxLength characters, ending in "..." when cut.
     */
    public static String ellipsis(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // Three characters are kept for the dots, so ("abcdefgh", 6) gives "abc...". For a
        // maxLength below 3 the result is "..." alone.
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * The name with every character that a file name can't hold replaced, e.g. ("a/b:c", "_")
     * gives "a_b_c".
     */
    public static String renderFilename(String name, String replacement) {
        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // bar and control characters. quoteReplacement makes a $ or \ in the replacement literal.
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", java.util.regex.Matcher.quoteReplacement(replacement));
    }

    private static String prettyBitRate(String pattern, long bitsPerSecond) {
        int unit = 0;
        double value = bitsPerSecond;
        // Division stops at Tbit/s, the last unit. For example, 2500000 is divided twice, giving
        // 2.5 Mbit/s.
        while (Math.abs(value) >= 1000 && unit < BIT_RATE_UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        return MessageFormat.format(pattern == null ? DEFAULT_VALUE_PATTERN : pattern, formatNumber(value), BIT_RATE_UNITS[unit]);
    }

    private static String formatNumber(double value) {
        // A new DecimalFormat on each call means concurrent callers never share one. "#,##0.##"
        // groups thousands and drops trailing zeros, so 1.50 gives "1.5".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Lang.getLocale())).format(value);
    }
}
