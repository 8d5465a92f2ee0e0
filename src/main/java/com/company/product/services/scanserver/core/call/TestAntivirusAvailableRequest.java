/*
 * A request to check a scan server for a running antivirus. It names the scan server by id,
 * carries a CreateAgentRequest, and has a flag for correcting the platform. Setters return this
 * for chaining.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.CreateAgentRequest;

/**
 * Request to test Scan Server for antivirus running
 */
public class TestAntivirusAvailableRequest {
  /**
   * A boxed Long, so an unset id stays null.
   */
  private Long scanServerId;
  private CreateAgentRequest createAgentRequest;
  /**
   * Primitive boolean, false unless setNeedCorrectPlatform(true) is called.
   */
  private boolean needCorrectPlatform;
  
  public Long getScanServerId() {
    return scanServerId;
  }
  
  public CreateAgentRequest getCreateAgentRequest() {
    return createAgentRequest;
  }
  
  public boolean isNeedCorrectPlatform() {
    return needCorrectPlatform;
  }
  
  public TestAntivirusAvailableRequest setScanServerId( Long scanServerId ) {
    this.scanServerId = scanServerId;
    return this;
  }
  
  public TestAntivirusAvailableRequest setCreateAgentRequest( CreateAgentRequest createAgentRequest ) {
    this.createAgentRequest = createAgentRequest;
    return this;
  }
  
  public TestAntivirusAvailableRequest setNeedCorrectPlatform( boolean needCorrectPlatform ) {
    this.needCorrectPlatform = needCorrectPlatform;
    return this;
  }
  
  @Override
  public String toString() {
    return "TestAntivirusAvailableRequest(scanServerId=" + getScanServerId() + ", createAgentRequest=" + getCreateAgentRequest() + ", needCorrectPlatform=" + isNeedCorrectPlatform() + ")";
  }
}
