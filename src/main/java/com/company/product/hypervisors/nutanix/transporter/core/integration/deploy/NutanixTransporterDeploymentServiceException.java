package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

/**
 * Thrown when Nutanix Transporters deployment fails
 */
public class NutanixTransporterDeploymentServiceException extends Exception {
  /**
   * Constructs a new {@code NutanixTransporterDeploymentServiceException} with the specified detail message.
   *
   * @param message detailed message
   */
  public NutanixTransporterDeploymentServiceException(String message) {
    super(message);
  }

  /**
   * Constructs a new <code>NutanixTransporterDeploymentServiceException</code> with the specified cause
   *
   * @param cause the cause of this exception
   */
  public NutanixTransporterDeploymentServiceException(Throwable cause) {
    // Per Throwable(Throwable), the detail message becomes cause.toString(), or null when the
    // cause is null.
    super(cause);
  }
}
