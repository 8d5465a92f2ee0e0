/*
 * Checked exception that keeps only the share path given to its constructor and exposes it through
 * getSharePath; no message or cause is set.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

public class CannotConnectToNetworkShareException extends Exception {

  private String sharePath;

  public CannotConnectToNetworkShareException(String sharePath) {
    this.sharePath = sharePath;
  }

  public String getSharePath() {
    return sharePath;
  }
}
