/*
 * Defines the exception for a refused database login; it adds no fields or behaviour beyond
 * Exception, so callers tell it apart only by its type.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The database refused the account (invalid credentials or missing privileges).
 */
public class DatabaseLoginException extends Exception {

  /**
   * Checked exception; the constructors mirror those of Exception, taking a message, a cause, both
   * or neither.
   */
  public DatabaseLoginException() {
    super();
  }

  public DatabaseLoginException(String message) {
    super(message);
  }

  public DatabaseLoginException(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabaseLoginException(Throwable cause) {
    super(cause);
  }

}
