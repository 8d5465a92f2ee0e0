/*
 * Checked exception with no added fields; the constructors mirror those of Exception, letting a
 * thrower attach a message, a cause, both or neither.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class CouldResolveServiceNameException.
 */
public class CouldResolveServiceNameException extends Exception {

  public CouldResolveServiceNameException() {
    super();
  }

  public CouldResolveServiceNameException(String message) {
    super(message);
  }

  public CouldResolveServiceNameException(String message, Throwable cause) {
    super(message, cause);
  }

  public CouldResolveServiceNameException(Throwable cause) {
    super(cause);
  }

}
