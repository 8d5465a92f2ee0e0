/*
 * Checked exception whose constructors just delegate to Exception with the given message and
 * cause; being checked, it must be declared or caught along every call path.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class DatabaseAboveSupportedVersionException.
 */
public class DatabaseAboveSupportedVersionException extends Exception {

  public DatabaseAboveSupportedVersionException() {
    super();
  }

  public DatabaseAboveSupportedVersionException(String message) {
    super(message);
  }

  public DatabaseAboveSupportedVersionException(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabaseAboveSupportedVersionException(Throwable cause) {
    super(cause);
  }

}
