/*
 * Checked exception for tape service failures; every constructor passes the message, the cause and
 * the suppression and stack-trace flags straight to Exception.
 */
package com.company.product.services.tape.core;

public class TapeServiceException extends Exception {

  public TapeServiceException() {
  }

  public TapeServiceException(String message) {
    super(message);
  }

  public TapeServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public TapeServiceException(Throwable cause) {
    super(cause);
  }

  public TapeServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
