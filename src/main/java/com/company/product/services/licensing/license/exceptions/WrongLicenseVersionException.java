/*
 * Checked exception that can carry a product version and a license version as strings. Only the
 * two-string constructor sets them; with any of the other four constructors, both getters return
 * null.
 */
package com.company.product.services.licensing.license.exceptions;

public class WrongLicenseVersionException extends Exception{
    private String productVersion;
    private String licenseVersion;

    public WrongLicenseVersionException() {
        super();
    }

    public WrongLicenseVersionException(String message) {
        super(message);
    }

    public WrongLicenseVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongLicenseVersionException(Throwable cause) {
        super(cause);
    }

    /**
     * Calls the no-argument super constructor implicitly, so getMessage returns null here and the
     * two versions are available only through the getters.
     */
    public WrongLicenseVersionException(String productVersion, String licenseVersion) {
        this.productVersion = productVersion;
        this.licenseVersion = licenseVersion;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

}
