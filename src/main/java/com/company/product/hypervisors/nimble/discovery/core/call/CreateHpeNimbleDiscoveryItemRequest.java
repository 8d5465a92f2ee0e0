/*
 * Carries the values needed to register a new HPE Nimble device: display name, host, login
 * credentials, port and device type. Setters return the request itself so calls can be chained,
 * and nothing is validated here, so any field may stay null.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

public class CreateHpeNimbleDiscoveryItemRequest {

  private String name;
  private String host;
  private String username;
  private String password;
  /**
   * Boxed Integer, so an unset port reads back as null rather than 0.
   */
  private Integer port;
  /**
   * Which kind of Nimble item to create, taken from the item's own TYPE enum.
   */
  private HpeNimbleDiscoveryItem.TYPE deviceType;

  public String getName() {
    return name;
  }

  public String getHost() {
    return host;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public Integer getPort() {
    return port;
  }

  public HpeNimbleDiscoveryItem.TYPE getDeviceType() {
    return deviceType;
  }

  /**
   * Each setter assigns and returns this, for example new
   * CreateHpeNimbleDiscoveryItemRequest().setName(n).setPort(p).
   */
  public CreateHpeNimbleDiscoveryItemRequest setName(String name) {
    this.name = name;
    return this;
  }

  public CreateHpeNimbleDiscoveryItemRequest setHost(String host) {
    this.host = host;
    return this;
  }

  public CreateHpeNimbleDiscoveryItemRequest setUsername(String username) {
    this.username = username;
    return this;
  }

  public CreateHpeNimbleDiscoveryItemRequest setPassword(String password) {
    this.password = password;
    return this;
  }

  public CreateHpeNimbleDiscoveryItemRequest setPort(Integer port) {
    this.port = port;
    return this;
  }

  public CreateHpeNimbleDiscoveryItemRequest setDeviceType(HpeNimbleDiscoveryItem.TYPE deviceType) {
    this.deviceType = deviceType;
    return this;
  }
}
