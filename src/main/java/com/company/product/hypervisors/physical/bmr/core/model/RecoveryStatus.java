/*
 * Builds a reporting snapshot of a RecoveryInfo: its state translated into a separate enum with
 * the same names, a percentage taken from the progress listener, and the title and description of
 * the last event. A null RecoveryInfo leaves the state and text null and the progress at 0.
 */
package com.company.product.hypervisors.physical.bmr.core.model;

public class RecoveryStatus {
	private STATE state;
	private String title;
	private String description;
	private int progress;

	// currently just a copy of the RecoveryInfo state enum
	public enum STATE {
		CREATED,
		RUNNING, // started
		FAILED, // execution or config errors
		STOPPED,
		SUCCEEDED // execution has ended with results
	}

	public RecoveryStatus(RecoveryInfo recoveryInfo) {
		if (recoveryInfo != null) {
			// Any state with no branch here, including RUNNING and null, falls through to RUNNING.
			if (recoveryInfo.getState() == RecoveryInfo.STATE.FAILED)
				state = STATE.FAILED;
			else if (recoveryInfo.getState() == RecoveryInfo.STATE.STOPPED)
				state = STATE.STOPPED;
			else if (recoveryInfo.getState() == RecoveryInfo.STATE.SUCCEEDED)
				state = STATE.SUCCEEDED;
			else if (recoveryInfo.getState() == RecoveryInfo.STATE.CREATED)
				state = STATE.CREATED;
			else
				state = STATE.RUNNING;

			progress = getCurrentProgress(recoveryInfo);

			if (recoveryInfo.getLastEvent() != null) {
				title = recoveryInfo.getLastEvent().getTitle();
				description = recoveryInfo.getLastEvent().getDescription();
			}
		}

	}

	/**
	 * Integer-divides the raw counter by 100, then raises it to at least 5. For example, 4250
	 * gives 42, 350 gives 3 and then 5, and 0 gives 5. Without a listener at either level, it
	 * returns 0.
	 */
	private int getCurrentProgress(RecoveryInfo recoveryInfo) {
		if (recoveryInfo.getProgressListener() != null && recoveryInfo.getProgressListener().getProgressListener() != null) {
			int currentProgress = recoveryInfo.getProgressListener().getProgressListener().getCurrentProgress();
			if (currentProgress > 0)
				currentProgress = currentProgress / 100;
			// never report less than 5%
			if (currentProgress < 5)
				currentProgress = 5;

			return currentProgress;
		}
		return 0;
	}

	public STATE getState() {
		return this.state;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getProgress() {
		return progress;
	}
}
