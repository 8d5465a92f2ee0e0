/*
 * Carries the values needed to save a scan server: id, name, platform, host, credential and load
 * factor. Setters return this so a request can be built in one chain. Unlike the other call
 * classes, it defines no toString, so printing it gives the default Object text and not the
 * credential.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;

public class SaveScanServerRequest {
  /**
   * A boxed Long, so a request built without an id leaves it null.
   */
  private Long id;
  private String name;
  /**
   * The platform is an enum from CommonConstants and not free text.
   */
  private CommonConstants.PLATFORM platform;
  private String host;
  private CredentialDto credential;
  /**
   * A boxed Integer, so an unset load factor stays null.
   */
  private Integer loadFactor;
  
  public Long getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public CommonConstants.PLATFORM getPlatform() {
    return platform;
  }
  
  public String getHost() {
    return host;
  }
  
  public CredentialDto getCredential() {
    return credential;
  }
  
  public Integer getLoadFactor() {
    return loadFactor;
  }
  
  public SaveScanServerRequest setId( Long id ) {
    this.id = id;
    return this;
  }
  
  public SaveScanServerRequest setName( String name ) {
    this.name = name;
    return this;
  }
  
  public SaveScanServerRequest setPlatform( CommonConstants.PLATFORM platform ) {
    this.platform = platform;
    return this;
  }
  
  public SaveScanServerRequest setHost( String host ) {
    this.host = host;
    return this;
  }
  
  public SaveScanServerRequest setCredential( CredentialDto credential ) {
    this.credential = credential;
    return this;
  }
  
  public SaveScanServerRequest setLoadFactor( Integer loadFactor ) {
    this.loadFactor = loadFactor;
    return this;
  }
}
