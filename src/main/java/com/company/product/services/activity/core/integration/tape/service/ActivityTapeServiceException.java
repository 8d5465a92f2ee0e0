/*
 * Checked exception for the tape service; its five constructors pass their arguments straight to
 * the matching Exception constructors and add nothing else.
 */
package com.company.product.services.activity.core.integration.tape.service;

public class ActivityTapeServiceException extends Exception {

  //============================================================================
  public ActivityTapeServiceException() {
    super();
  }

  //============================================================================
  public ActivityTapeServiceException(String message) {
    super(message);
  }

  //============================================================================
  public ActivityTapeServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  //============================================================================
  public ActivityTapeServiceException(Throwable cause) {
    super(cause);
  }

  //============================================================================
  public ActivityTapeServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
