/*
 * Checked exception carrying the usable bytes found and the bytes required when startup stops for
 * lack of disk space; both are set at construction.
 */
package com.company.product.bootstrap.exceptions;

public class NotEnoughStartupFreeSpaceException extends Exception {
    private long freeSpace, requiredFreeSpace;

    public NotEnoughStartupFreeSpaceException(long freeSpace, long requiredFreeSpace) {
        this.freeSpace = freeSpace;
        this.requiredFreeSpace = requiredFreeSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getRequiredFreeSpace() {
        return requiredFreeSpace;
    }
}
