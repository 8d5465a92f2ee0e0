/*
 * Checked exception for failures leaving TransporterServiceIntegration methods; its five
 * constructors mirror Exception's, and the generic upgrade wraps any Throwable through the
 * cause-only one.
 */
package com.company.product.services.transporter.core.integration;

public class TransporterServiceIntegrationException extends Exception {
   public TransporterServiceIntegrationException() {
   }

   public TransporterServiceIntegrationException(String message) {
      super(message);
   }

   public TransporterServiceIntegrationException(String message, Throwable cause) {
      super(message, cause);
   }

   public TransporterServiceIntegrationException(Throwable cause) {
      super(cause);
   }

   public TransporterServiceIntegrationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
      super(message, cause, enableSuppression, writableStackTrace);
   }
}
