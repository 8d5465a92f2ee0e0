/*
 * Checked exception whose four constructors pass message and cause unchanged to Exception. Any
 * method throwing it must declare it.
 */
package com.company.product.services.licensing.license.exceptions;

public class IncompatibleLicenseInstallException extends Exception {
    public IncompatibleLicenseInstallException() {
        super();
    }

    public IncompatibleLicenseInstallException(String message) {
        super(message);
    }

    public IncompatibleLicenseInstallException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncompatibleLicenseInstallException(Throwable cause) {
        super(cause);
    }
}
