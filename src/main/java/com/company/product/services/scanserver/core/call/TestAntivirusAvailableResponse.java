/*
 * Result of an antivirus availability check, as built by ScanServerHelperService: a success flag,
 * a reason text, the agent session uuid and the matched AntivirusInfo. Setters return this so the
 * service can build the response in one chain.
 */
package com.company.product.services.scanserver.core.call;

/**
 * Response from Scan Server on antivirus running
 */
public class TestAntivirusAvailableResponse {
  /**
   * Starts false. The helper service sets it true only when a configured antivirus service name is
   * found among the running services.
   */
  private boolean isSuccess = false;
  /**
   * Filled with a localized message when the antivirus configuration list is null.
   */
  private String reason;
  private String agentSessionUuid;
  /**
   * Set only on success, with the configuration entry whose service name matched. Otherwise it
   * stays null.
   */
  private AntivirusInfo antivirusInfo;

  public boolean isSuccess() {
    return isSuccess;
  }

  public String getReason() {
    return reason;
  }

  public String getAgentSessionUuid() {
    return agentSessionUuid;
  }

  public AntivirusInfo getAntivirusInfo() {
    return antivirusInfo;
  }

  public TestAntivirusAvailableResponse setSuccess( boolean isSuccess ) {
    this.isSuccess = isSuccess;
    return this;
  }

  public TestAntivirusAvailableResponse setReason( String reason ) {
    this.reason = reason;
    return this;
  }

  public TestAntivirusAvailableResponse setAgentSessionUuid( String agentSessionUuid ) {
    this.agentSessionUuid = agentSessionUuid;
    return this;
  }

  public TestAntivirusAvailableResponse setAntivirusInfo( AntivirusInfo antivirusInfo ) {
    this.antivirusInfo = antivirusInfo;
    return this;
  }

  @Override
  public String toString() {
    return "TestAntivirusAvailableResponse(isSuccess=" + isSuccess() + ", reason=" + getReason() + ", agentSessionUuid=" + getAgentSessionUuid() + ", antivirusInfo=" + getAntivirusInfo() + ")";
  }
}
