package com.company.product.services.core.request;

import com.company.product.services.core.progress.StopListener;

/**
 * Provides the mechanism to control the ability to be able to stop the business
 * operation while it is running. Basically falls down to the ability to
 * register a handler at the particular level to actually control the
 * stoppability criteria. Contrary to similar concept within
 * {@link com.company.product.services.core.progress.ProgressListener}.
 *
 *
 */
public abstract class AbstractStoppableRequest {
	private StopListener stopListener;

	/**
	 * False when no listener is registered, so requests without one can never be stopped.
	 */
	public boolean isStopped() {
		return stopListener != null
				&& stopListener.isStopped();
	}

	public StopListener getStopListener() {
		return stopListener;
	}

	/**
	 * The result is cast to whatever type the caller expects; a wrong target type fails with
	 * ClassCastException at the call site.
	 */
	public <T> T setStopListener(StopListener stopHandler) {
		this.stopListener = stopHandler;
		return (T) this;
	}
}
