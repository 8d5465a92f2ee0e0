package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages a list of items, it has a progress listener, and handles the progress of each item.
 *
 */
public class ProgressCalculator {
	// **********************************************************************
	// *************** INNER CLASSES AND INTERFACES DECLARATION *************
	// **********************************************************************

	// **********************************************************************
	// ********************** CONSTANTS AND VARIABLES ***********************
	// **********************************************************************
	/**
	 * The lock used to synchronize access to progress
	 */
	private final Object LOCK = new Object();

	/**
	 * The progress listener to report progress to
	 */
	private ProgressListener progressListener;

	/**
	 * Total progress for the given set of items
	 */
	private int totalProgress;

	/**
	 * Previous progress reported
	 */
	private int previousProgress;

	/**
	 * The last logged progress for each item
	 */
	private Map<Long, Integer> progressInfoMap;

	// **********************************************************************
	// ********************* PUBLIC METHODS HERE ****************************
	// **********************************************************************

	/**
	 * Constructor
	 *
	 * @param itemIdList
	 * 			The list of items managed by this progress
	 * @param progressListener
	 * 			The progress listener for all the items
	 */
	public ProgressCalculator(Collection<Long> itemIdList, ProgressListener progressListener) {
		this.progressListener = progressListener;
		// Duplicate ids collapse into one entry, so the average is taken over distinct ids. At
		// least one id is needed, since report divides by this size.
		progressInfoMap = new HashMap<>(itemIdList.size());

		for (Long itemId : itemIdList) {
			progressInfoMap.put(itemId, 0);
		}
		totalProgress = 0;

		previousProgress = 0;
	}

	/**
	 * Constructor for a single item
	 *
	 * @param itemId
	 * 			The item managed
	 * @param progressListener
	 * 			The progress listener to report progress to
	 */
	public ProgressCalculator(Long itemId, ProgressListener progressListener) {
		this(CollectionUtils.arl(itemId), progressListener);
	}

	/**
	 * Reports the given logged progress for this item to the progress listener.
	 *
	 * @param itemId
	 * 			The item id
	 * @param loggedProgress
	 * 			The progress for the item
	 */
	public void report(Long itemId, int loggedProgress) {
		// One lock guards the sum, the map and previousProgress, because items may report from
		// separate threads.
		synchronized (LOCK) {
			Integer previousLoggedProgress = progressInfoMap.get(itemId);
			// Adds only the change since this item's last report, so totalProgress stays the sum
			// of each item's latest value, and a lower value reduces it. The itemId must be one
			// given to the constructor, or unboxing the null lookup throws.
			totalProgress += (loggedProgress - previousLoggedProgress);
			// Integer average. For example, three items at 10000, 5000 and 0 give 15000 / 3 =
			// 5000.
			int progress = totalProgress / progressInfoMap.size();
			// The listener is called only when the average changes, not on every item report.
			if (progress != previousProgress) {
				progressListener.report(progress);
				previousProgress = progress;
			}
			progressInfoMap.put(itemId, loggedProgress);
		}
	}


	// **********************************************************************
	// ********************* PROTECTED AND PRIVATE METHODS HERE *************
	// **********************************************************************

	// **********************************************************************
	// ********************* IMPLEMENT INTERFACES HERE **********************
	// **********************************************************************

	// **********************************************************************
	// ******************************* OVERRIDE HERE ************************
	// **********************************************************************

	// **********************************************************************
	// *********************** HOOK METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ******************** METHODS SHARED WITH SUBCLASSES ******************
	// **********************************************************************

}
// EOF
