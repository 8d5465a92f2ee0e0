/*
 * Tracks the progress of a certificate install as one of four states plus an optional failure
 * reason; a new instance starts ABSENT with no reason.
 */
package com.company.product.services.sslcertificate.core.dto;

public class InstallState {

  public enum STATE {
    ABSENT, RUNNING, FAILED, SUCCEEDED;

    /**
     * Only FAILED and SUCCEEDED count as finished; ABSENT and RUNNING return false.
     */
    public boolean isTerminal() {
      return (this == FAILED || this == SUCCEEDED);
    }
  };

  private STATE state;
  private String failureReason;

  public InstallState() {
    this.state = STATE.ABSENT;
  }

  public STATE getState() {
    return state;
  }

  public InstallState setState(STATE state) {
    this.state = state;
    return this;
  }

  public String getFailureReason() {
    return failureReason;
  }

  public InstallState setFailureReason(String failureReason) {
    this.failureReason = failureReason;
    return this;
  }
}
