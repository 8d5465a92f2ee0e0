/*
 * Checked exception without state of its own; its four constructors pass an optional message and
 * cause straight to Exception, and callers must catch or declare it.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class AboveSupportedServerVersionException.
 */
public class AboveSupportedServerVersionException extends Exception {

  public AboveSupportedServerVersionException() {
    super();
  }

  public AboveSupportedServerVersionException(String message) {
    super(message);
  }

  public AboveSupportedServerVersionException(String message, Throwable cause) {
    super(message, cause);
  }

  public AboveSupportedServerVersionException(Throwable cause) {
    super(cause);
  }

}
