/*
 * Checked exception holding nothing of its own; the constructors forward message and cause to
 * Exception, and catch blocks distinguish it purely by type.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class DatabaseNotSupportedException.
 */
public class DatabaseNotSupportedException extends Exception {

  public DatabaseNotSupportedException() {
    super();
  }

  public DatabaseNotSupportedException(String message) {
    super(message);
  }

  public DatabaseNotSupportedException(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabaseNotSupportedException(Throwable cause) {
    super(cause);
  }

}
