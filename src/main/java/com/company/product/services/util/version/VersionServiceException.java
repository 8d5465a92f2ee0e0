/*
 * Checked exception that readVersion uses to wrap any failure while reading the version resource;
 * each constructor passes its arguments to the matching Exception constructor.
 */
package com.company.product.services.util.version;

public class VersionServiceException extends Exception {

    public VersionServiceException() {
    }

    public VersionServiceException(String s) {
        super(s);
    }

    public VersionServiceException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public VersionServiceException(Throwable throwable) {
        super(throwable);
    }

    public VersionServiceException(String s, Throwable throwable, boolean b, boolean b2) {
        super(s, throwable, b, b2);
    }
}
