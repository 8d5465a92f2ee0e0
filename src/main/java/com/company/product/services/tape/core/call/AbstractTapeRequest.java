/*
 * Carries the options shared by tape requests on top of async support: a stop listener, whether
 * the work binds to the thread, and whether locking is skipped. The boolean setters return this so
 * calls can be chained, while setStopListener returns void.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AbstractTapeRequest extends AsyncSupportedRequest {

  private StopListener stopListener;

  private boolean bindToThread;

  private boolean skipLocking;

  public StopListener getStopListener() {
    return stopListener;
  }

  public void setStopListener(StopListener stopListener) {
    this.stopListener = stopListener;
  }

  public boolean isBindToThread() {
    return bindToThread;
  }

  public AbstractTapeRequest setBindToThread(boolean bindToThread) {
    this.bindToThread = bindToThread;
    return this;
  }

  public boolean isSkipLocking() {
    return skipLocking;
  }

  public AbstractTapeRequest setSkipLocking(boolean skipLocking) {
    this.skipLocking = skipLocking;
    return this;
  }
}
