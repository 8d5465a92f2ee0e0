/*
 * One exit code of an antivirus, with its numeric value, a description and a type, set through
 * chainable setters. Instances are found in AntivirusInfo's exit code list, which Gson fills from
 * the antivirus configuration JSON by field name.
 */
package com.company.product.services.scanserver.core.call;

public class AntivirusExitCodeInfo {
  /**
   * A boxed Integer, so a code missing from the JSON stays null instead of becoming 0.
   */
  private Integer value;
  private String description;
  private String type;

  public Integer getValue() {
    return value;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public AntivirusExitCodeInfo setValue( Integer value ) {
    this.value = value;
    return this;
  }

  public AntivirusExitCodeInfo setDescription( String description ) {
    this.description = description;
    return this;
  }

  public AntivirusExitCodeInfo setType( String type ) {
    this.type = type;
    return this;
  }

  @Override
  public String toString() {
    return "AntivirusExitCodeInfo(value=" + getValue() + ", description=" + getDescription() + ", type=" + getType() + ")";
  }
}
