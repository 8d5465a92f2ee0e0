/*
 * Describes a device discovery by naming the tape device and saying whether detached devices are
 * ignored and whether locking is skipped. The static factory builds a synchronous, silent request
 * that skips when the lock fails. The copy constructor duplicates the discovery-specific settings
 * and the base flags of an existing request.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

public class DiscoverDeviceRequest extends AbstractTapeDeviceRequest {

  private TapeDevice device;
  private boolean ignoreDetached = false;

  /**
   * This field shadows the inherited skipLocking field; the overriding accessors below read and
   * write only this copy, so the parent's field keeps its default of false.
   */
  private boolean skipLocking;

  /**
   * Async is fixed to false; for example, buildSilentSyncRefresh(job, d, true) gives async=false,
   * skipOnLockFail=true, silent=true and skipLocking=true.
   */
  public static DiscoverDeviceRequest buildSilentSyncRefresh(Job job, TapeDevice device, boolean skipLocking) {
    return build(job, device, false, skipLocking);
  }

  public DiscoverDeviceRequest() {
  }

  /**
   * The copy takes the device reference, ignoreDetached, skipLocking, async, skipOnLockFail and
   * silent, but not the job, the stop listener or bindToThread.
   */
  public DiscoverDeviceRequest(DiscoverDeviceRequest request) {
    this.ignoreDetached = request.isIgnoreDetached();
    this.device = request.getDevice();
    this.skipLocking = request.skipLocking;
    setAsync(request.isAsync());
    setSkipOnLockFail(request.isSkipOnLockFail());
    setSilent(request.isSilent());
  }

  private static DiscoverDeviceRequest build(Job job, TapeDevice device, boolean async, boolean skipLocking) {
    // setDevice and setSkipLocking both return DiscoverDeviceRequest, so they chain; setJob
    // returns the base type, which is why it is a separate statement.
    DiscoverDeviceRequest request = new DiscoverDeviceRequest().setDevice(device).setSkipLocking(skipLocking);
    request.setJob(job);
    request.setAsync(async).setSkipOnLockFail(true).setSilent(true);
    return request;
  }


  public TapeDevice getDevice() {
    return device;
  }

  public DiscoverDeviceRequest setDevice(TapeDevice device) {
    this.device = device;
    return this;
  }

  public boolean isIgnoreDetached() {
    return ignoreDetached;
  }

  public DiscoverDeviceRequest setIgnoreDetached(boolean ignoreDetached) {
    this.ignoreDetached = ignoreDetached;
    return this;
  }

  @Override
  public boolean isSkipLocking() {
    return skipLocking;
  }

  @Override
  public DiscoverDeviceRequest setSkipLocking(boolean skipLocking) {
    this.skipLocking = skipLocking;
    return this;
  }
}
