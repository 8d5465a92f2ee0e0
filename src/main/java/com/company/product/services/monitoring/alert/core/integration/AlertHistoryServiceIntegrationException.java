/*
 * Checked failure type for AlertHistoryServiceIntegration methods; each of its four constructors
 * passes its arguments unchanged to GenericServiceException.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.services.core.service.GenericServiceException;

public class AlertHistoryServiceIntegrationException extends GenericServiceException {

  public AlertHistoryServiceIntegrationException() {
    super();
  }

  public AlertHistoryServiceIntegrationException(String message) {
    super(message);
  }

  public AlertHistoryServiceIntegrationException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertHistoryServiceIntegrationException(Throwable cause) {
    super(cause);
  }

}
