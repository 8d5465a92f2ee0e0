/*
 * Holds three AwsDiscoveryContext instances in insert, update and delete slots. Each setter
 * returns this, so all three can be filled in one chained expression. A slot that is never set
 * stays null.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

public class AwsComparedContext {

  private AwsDiscoveryContext insertContext;
  private AwsDiscoveryContext updateContext;
  private AwsDiscoveryContext deleteContext;

  public AwsDiscoveryContext getInsertContext() {
    return this.insertContext;
  }

  public AwsComparedContext setInsertContext(AwsDiscoveryContext insertContext) {
    this.insertContext = insertContext;
    return this;
  }

  public AwsDiscoveryContext getUpdateContext() {
    return this.updateContext;
  }

  public AwsComparedContext setUpdateContext(AwsDiscoveryContext updateContext) {
    this.updateContext = updateContext;
    return this;
  }

  public AwsDiscoveryContext getDeleteContext() {
    return this.deleteContext;
  }

  public AwsComparedContext setDeleteContext(AwsDiscoveryContext deleteContext) {
    this.deleteContext = deleteContext;
    return this;
  }

}
