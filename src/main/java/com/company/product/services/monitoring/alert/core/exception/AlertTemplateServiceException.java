/*
 * Signals a failure in alert template service operations; each of its four constructors passes its
 * arguments unchanged to GenericServiceException, so message and cause handling follow that base
 * class.
 */
package com.company.product.services.monitoring.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AlertTemplateServiceException extends GenericServiceException {

  public AlertTemplateServiceException() {
    super();
  }

  public AlertTemplateServiceException(String message) {
    super(message);
  }

  public AlertTemplateServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertTemplateServiceException(Throwable cause) {
    super(cause);
  }

}
