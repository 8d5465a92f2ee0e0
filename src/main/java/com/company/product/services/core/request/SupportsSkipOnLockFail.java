/*
 * Exposes one flag: whether processing may skip when locking fails.
 */
package com.company.product.services.core.request;

public interface SupportsSkipOnLockFail {
    boolean isSkipOnLockFail();
}
