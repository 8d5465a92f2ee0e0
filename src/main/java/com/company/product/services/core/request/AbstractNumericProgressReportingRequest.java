package com.company.product.services.core.request;

import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;

/**
 * Primary goal of same purpose as
 * {@link AbstractObjectProgressReportingRequest}, with the exception of
 * providing progress feedback to the user rather thru relative progress
 * (numeric value from 0 to 100 which basically reflects the progress at a group
 * of objects level - where the origins of objects, their context and meaning
 * can be greatly varied, e.g. in case of asynchronous services) than by
 * providing them with the objects being processed at the moment.
 *
 *
 */
public abstract class AbstractNumericProgressReportingRequest extends AbstractRequest {
	private ProgressListener progressListener;

	/**
	 * Used as a checkpoint within executed logic
	 * 
	 * @return
	 * @throws ExecutionStoppedException
	 */
	public ProgressListener checkStopped() throws ExecutionStoppedException {
		// With no listener set, this checkpoint never stops the run and returns null.
		if (progressListener != null) {
			// Lets the listener abort the run by throwing ExecutionStoppedException.
			progressListener.assertNotStopped();
		}
		// Returned so callers can report progress right after the check, but it may be null.
		return progressListener;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public AbstractNumericProgressReportingRequest setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}
}
