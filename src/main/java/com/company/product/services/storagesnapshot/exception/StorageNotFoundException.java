/*
 * Checked exception carrying no message or cause; refreshStorage in the device integration
 * declares it.
 */
package com.company.product.services.storagesnapshot.exception;

public class StorageNotFoundException extends Exception {
}
