/*
 * Carries a vid together with name, host, credentials and port for updating an HPE Nimble
 * discovery item. Unlike the create request there is no device type; setters return this for
 * chaining.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

public class UpdateHpeNimbleDiscoveryItemRequest {
  /**
   * The one field the create request lacks; it is stored as given with no check.
   */
  private String vid;
  private String name;
  private String host;
  private String username;
  private String password;
  /**
   * Boxed Integer, so an unset port reads back as null, not 0.
   */
  private Integer port;

  public String getVid() {
    return vid;
  }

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

  public UpdateHpeNimbleDiscoveryItemRequest setVid(String vid) {
    this.vid = vid;
    return this;
  }

  public UpdateHpeNimbleDiscoveryItemRequest setName(String name) {
    this.name = name;
    return this;
  }

  public UpdateHpeNimbleDiscoveryItemRequest setHost(String host) {
    this.host = host;
    return this;
  }

  public UpdateHpeNimbleDiscoveryItemRequest setUsername(String username) {
    this.username = username;
    return this;
  }

  public UpdateHpeNimbleDiscoveryItemRequest setPassword(String password) {
    this.password = password;
    return this;
  }

  public UpdateHpeNimbleDiscoveryItemRequest setPort(Integer port) {
    this.port = port;
    return this;
  }
}
