/*
 * Carries the cluster, VM and login details (username, password, SSH port) for adding a Nutanix
 * transporter, on top of the base add request. Each setter stores one value and returns this, so a
 * request can be built in one chained expression.
 */
package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class AddNutanixTransporterRequest extends AddTransporterRequest {
  private Long clusterId;
  private Long vmId;
  private String username;
  private String password;
  /**
   * Stays null unless setSshPort is called; no default port is applied in this class.
   */
  private Integer sshPort;

  /**
   * Leaves every field null; nothing here checks that any field was set.
   */
  public AddNutanixTransporterRequest() {
  }

  public AddNutanixTransporterRequest setClusterId(Long clusterId) {
    this.clusterId = clusterId;
    return this;
  }

  public AddNutanixTransporterRequest setVmId(Long vmId) {
    this.vmId = vmId;
    return this;
  }

  public AddNutanixTransporterRequest setUsername(String username) {
    this.username = username;
    return this;
  }

  public AddNutanixTransporterRequest setPassword(String password) {
    this.password = password;
    return this;
  }

  public AddNutanixTransporterRequest setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public Long getClusterId() {
    return clusterId;
  }

  public Long getVmId() {
    return vmId;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public Integer getSshPort() {
    return sshPort;
  }

}
