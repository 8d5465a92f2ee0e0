/*
 * Signals a failure in alert history service operations; each of its four constructors passes its
 * arguments unchanged to GenericServiceException, so message and cause handling follow that base
 * class.
 */
package com.company.product.services.monitoring.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AlertHistoryServiceException extends GenericServiceException {

  public AlertHistoryServiceException() {
    super();
  }

  public AlertHistoryServiceException(String message) {
    super(message);
  }

  public AlertHistoryServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertHistoryServiceException(Throwable cause) {
    super(cause);
  }

}
