/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.nutanix.utils;

/**
 * Nutanix version numbers: "5.20.3" gives 52003 and a date-style "2021.06.14" gives 20210614.
 */
public class NutanixUtils {

    private static final long FIRST_DATE_VERSION = 19000101L;

    public static Long getVersion(String version) {
        long result = 0;
        int parts = 0;
        for (String part : version.replaceAll("[^0-9.]", "").split("\\.")) {
            if (part.isEmpty() || parts == 3) {
                continue;
            }
            result = result * 100 + Long.parseLong(part) % (parts == 0 ? 10000 : 100);
            parts++;
        }
        for (; parts > 0 && parts < 3; parts++) {
            result *= 100;
        }
        return result;
    }

    public static boolean isDateFormatVersion(Long version) {
        return version != null && version >= FIRST_DATE_VERSION;
    }
}
