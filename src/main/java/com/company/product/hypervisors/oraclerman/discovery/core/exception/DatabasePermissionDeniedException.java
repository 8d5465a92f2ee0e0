/*
 * Checked exception with four pass-through constructors for message and cause; it defines no
 * fields, so any detail must travel in the message or wrapped cause.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class DatabasePermissionDeniedException.
 */
public class DatabasePermissionDeniedException extends Exception {

  public DatabasePermissionDeniedException() {
    super();
  }

  public DatabasePermissionDeniedException(String message) {
    super(message);
  }

  public DatabasePermissionDeniedException(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabasePermissionDeniedException(Throwable cause) {
    super(cause);
  }

}
