/*
 * Groups three separate discovery contexts, one each for insert, update and delete, and applies no
 * checks of its own.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

public class BackblazeComparedContext {

  /**
   * Each context is null until its setter is called, and getters return the reference that was
   * set.
   */
  private BackblazeDiscoveryContext insertContext;
  private BackblazeDiscoveryContext updateContext;
  private BackblazeDiscoveryContext deleteContext;

  public BackblazeDiscoveryContext getInsertContext() {
    return insertContext;
  }

  public BackblazeDiscoveryContext getUpdateContext() {
    return updateContext;
  }

  public BackblazeDiscoveryContext getDeleteContext() {
    return deleteContext;
  }

  public void setInsertContext(BackblazeDiscoveryContext insertContext) {
    this.insertContext = insertContext;
  }

  public void setUpdateContext(BackblazeDiscoveryContext updateContext) {
    this.updateContext = updateContext;
  }

  public void setDeleteContext(BackblazeDiscoveryContext deleteContext) {
    this.deleteContext = deleteContext;
  }
}
