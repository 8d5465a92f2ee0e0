/*
 * Checked exception that carries only a message.
 */
package com.company.product.services.transporter.core;

public class TransporterImageDiskException extends Exception {

    public TransporterImageDiskException(String message) {
        super(message);
    }

}
