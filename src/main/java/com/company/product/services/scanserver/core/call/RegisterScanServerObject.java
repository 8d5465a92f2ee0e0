/*
 * Holds an agent session uuid, a running count and an agent state, with setters that return this
 * for chaining. It contains no logic beyond getters, setters and toString.
 */
package com.company.product.services.scanserver.core.call;

/**
 * Register Scan Server object
 */
public class RegisterScanServerObject {
  private String agentSessionUuid;
  /**
   * A boxed Integer, so an unset count is null rather than 0.
   */
  private Integer runningCount;
  private RegisterScanServerObject.AGENT_STATE agentState;
  
  public String getAgentSessionUuid() {
    return agentSessionUuid;
  }
  
  public Integer getRunningCount() {
    return runningCount;
  }
  
  public RegisterScanServerObject.AGENT_STATE getAgentState() {
    return agentState;
  }
  
  public RegisterScanServerObject setAgentSessionUuid( String agentSessionUuid ) {
    this.agentSessionUuid = agentSessionUuid;
    return this;
  }
  
  public RegisterScanServerObject setRunningCount( Integer runningCount ) {
    this.runningCount = runningCount;
    return this;
  }
  
  public RegisterScanServerObject setAgentState( AGENT_STATE agentState ) {
    this.agentState = agentState;
    return this;
  }
  
  @Override
  public String toString() {
    return "RegisterScanServerObject(agentSessionUuid=" + getAgentSessionUuid() + ", runningCount=" + getRunningCount() + ", agentState=" + getAgentState() + ")";
  }
  
  /**
   * The three states this object can report through agentState. A new instance holds null until
   * setAgentState is called.
   */
  public enum AGENT_STATE {
    NONE, COMPLETE, UNINSTALL
  }
}
