/*
 * Checked exception with no state beyond Exception; a message, a cause, both or neither may be
 * passed, and each constructor hands them unchanged to the superclass.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class DatabaseBelowSupportedVersionException.
 */
public class DatabaseBelowSupportedVersionException extends Exception {

  public DatabaseBelowSupportedVersionException() {
    super();
  }

  public DatabaseBelowSupportedVersionException(String message) {
    super(message);
  }

  public DatabaseBelowSupportedVersionException(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabaseBelowSupportedVersionException(Throwable cause) {
    super(cause);
  }

}
