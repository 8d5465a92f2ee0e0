/*
 * Checked exception carrying nothing beyond Exception itself; each of its four constructors
 * forwards whatever message or cause it receives, so handlers tell it apart only by class.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class BelowSupportedServerVersionException.
 */
public class BelowSupportedServerVersionException extends Exception {

  public BelowSupportedServerVersionException() {
    super();
  }

  public BelowSupportedServerVersionException(String message) {
    super(message);
  }

  public BelowSupportedServerVersionException(String message, Throwable cause) {
    super(message, cause);
  }

  public BelowSupportedServerVersionException(Throwable cause) {
    super(cause);
  }

}
