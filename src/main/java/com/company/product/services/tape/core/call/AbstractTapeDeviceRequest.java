/*
 * Adds an optional job to the base tape request and declares the QUICK and FULL erase kinds;
 * setJob returns this so calls can be chained.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.job.management.core.model.Job;

public class AbstractTapeDeviceRequest extends AbstractTapeRequest {

  public enum ERASE_TYPE {QUICK, FULL}
  protected Job job;

  public Job getJob() {
    return job;
  }

  public AbstractTapeDeviceRequest setJob(Job job) {
    this.job = job;
    return this;
  }
}
