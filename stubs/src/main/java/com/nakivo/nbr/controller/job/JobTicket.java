/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.job;

/**
 * The library's per-process bandwidth throttling switches.
 */
public class JobTicket {

    private static volatile boolean throttleDataReading;
    private static volatile boolean throttleDataWriting;
    private static volatile boolean throttleDataTransfer;

    public static void setThrottleDataReading(boolean value) {
        throttleDataReading = value;
    }

    public static void setThrottleDataWriting(boolean value) {
        throttleDataWriting = value;
    }

    public static void setThrottleDataTransfer(boolean value) {
        throttleDataTransfer = value;
    }
}
