/*
 * Checked exception adding no behaviour; its four constructors forward an optional message and
 * cause to Exception, so only its type conveys which failure occurred.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

/**
 * The Class DatabaseArchivelogNotSupportedException.
 */
public class DatabaseArchivelogNotSupportedException extends Exception {

  public DatabaseArchivelogNotSupportedException() {
    super();
  }

  public DatabaseArchivelogNotSupportedException(String message) {
    super(message);
  }

  public DatabaseArchivelogNotSupportedException(String message, Throwable cause) {
    super(message, cause);
  }

  public DatabaseArchivelogNotSupportedException(Throwable cause) {
    super(cause);
  }

}
