/*
 * Checked exception thrown by AlertTemplateServiceIntegration methods. It extends Exception
 * directly, not GenericServiceException, and every constructor passes its arguments straight to
 * Exception.
 */
package com.company.product.services.monitoring.alert.core.integration;

public class AlertTemplateServiceIntegrationException extends Exception {

  public AlertTemplateServiceIntegrationException() {
    super();
  }

  public AlertTemplateServiceIntegrationException(String message) {
    super(message);
  }

  public AlertTemplateServiceIntegrationException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlertTemplateServiceIntegrationException(Throwable cause) {
    super(cause);
  }

  /**
   * Lets a caller turn off suppressed-exception recording or stack trace capture.
   */
  public AlertTemplateServiceIntegrationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
