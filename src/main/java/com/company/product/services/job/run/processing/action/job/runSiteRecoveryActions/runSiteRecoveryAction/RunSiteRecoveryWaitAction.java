package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.SiteRecoveryWaitActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import org.springframework.stereotype.Component;

/**
 * Waits the time configured for the Site Recovery Wait action. Time to wait can be hours or minutes. This action is implemented in a synchronous way to simplify its behavior.
 * It simply sleeps SLEEP_WAIT_CHECK thread time and checks if the action is stopped periodically.
 *
 */
@Component
public class RunSiteRecoveryWaitAction extends AbstractRunSiteRecoveryAction {
	// **********************************************************************
	// *************** INNER CLASSES AND INTERFACES DECLARATION *************
	// **********************************************************************

	// **********************************************************************
	// ********************** CONSTANTS AND VARIABLES ***********************
	// **********************************************************************
	/**
	 * Used to sleep for short periods (so we can check periodically if the action is stopped and report progress). Value is in milliseconds
	 */
	private static final long SLEEP_WAIT_CHECK = 5000;

	// REFERENCED BEANS

	// **********************************************************************
	// ********************* PUBLIC METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ********************* PROTECTED AND PRIVATE METHODS HERE *************
	// **********************************************************************

	// **********************************************************************
	// ********************* IMPLEMENT INTERFACES HERE **********************
	// **********************************************************************

	// **********************************************************************
	// ******************************* OVERRIDE HERE ************************
	// **********************************************************************
	@Override
	public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
		SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails = request.getSiteRecoveryActionWithDetails().getSiteRecoveryWaitActionDetails();

		// Sleep in a loop, checking for stops
		long timeToWait = getTimeToWaitInMs(siteRecoveryWaitActionDetails);
		// Counts only sleeps that completed, so the total wait is never shorter than the
		// configured time.
		long slept = 0;
		long sleepWaitCheck = SLEEP_WAIT_CHECK;
		// A zero wait skips the loop and succeeds at once. The wait is always whole minutes, a
		// multiple of 5000 ms, so slept ends exactly at timeToWait.
		while (slept < timeToWait) {
			try {
				// If this sleep is interrupted, slept is not advanced and the iteration repeats,
				// so interruptions lengthen the wait rather than shorten it.
				Thread.sleep(sleepWaitCheck);

				// Add slept wait check
				slept += sleepWaitCheck;

				// Example: 1 minute is 60000 ms, so each 5000 ms step adds about 833 and the last
				// step reports 10000.
				int progress = (int)(CommonConstants.PROGRESS_10000 * ((float)slept / timeToWait));
				reportProgress(request, progress);

				// A stop is noticed only between sleeps, so the reaction can take up to 5 s.
				if (isStopped(request)) {
					return handleStoppedAction(request);
				}
			} catch (InterruptedException e) {
				// Ignore interruptions and keep waiting
			}
		}

		return handleSucceededAction(request);
	}


	// **********************************************************************
	// *********************** HOOK METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ******************** METHODS SHARED WITH SUBCLASSES ******************
	// **********************************************************************
	/**
	 * Returns the time to wait in milliseconds based on the time to wait type.
	 *
	 * @return The time to wait for the template site recovery wait item.
	 */
	private long getTimeToWaitInMs(SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails) {
		// Any type other than HOUR is treated as minutes.
		long timeToWait = siteRecoveryWaitActionDetails.getTimeToWait();
		if (siteRecoveryWaitActionDetails.getTimeToWaitType().equals(SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE.HOUR)) {
			// Example: 2 hours gives 7200000 ms. The product is computed in long.
			timeToWait = timeToWait * 60 * 60 * 1000;
		} else {
			// Minutes
			timeToWait = timeToWait * 60 * 1000;
		}
		return timeToWait;
	}

}
// EOF
