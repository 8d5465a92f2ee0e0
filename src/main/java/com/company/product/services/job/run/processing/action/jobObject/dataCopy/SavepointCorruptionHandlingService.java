/*
 * Decides after a data copy run whether a job object should be run again because its last
 * savepoint is corrupted or missing. Both detect methods ignore stopped runs. Each also needs the
 * response to carry its own plugin reason together with the retry flag. On a match they reattach
 * the source object, clear its custom state and save it, then return true so the caller can
 * re-run. detectBackup also raises an EventError102 alarm, which it builds before the state is
 * cleared. Failures go to the alerter and yield false.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError102;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SavepointCorruptionHandlingService {

	@Autowired
	protected GenericResolver gr;
	
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Autowired
	protected EventRenderingService eventRenderingService;

	public boolean detectBackup(SourceObject sourceObject, RunDataCopyResponse runDataCopyResponse, EventConstants.ACTIVITY activity) {
		if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
			// Do not deal with corrupted savepoint details if execution is stopped
			return false;
		}

		// The plugin reason alone is not enough: a FAILED response with LAST_SAVEPOINT_CORRUPTED
		// but retry false returns false and leaves the stored state untouched.
		if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_CORRUPTED) && runDataCopyResponse.getRetry()) {
			// Prepare to re-run
			// Event to be fired to alert User
			// As backup is re-run let's erase saved up mappings
			try {
				// currently running job object
				sourceObject = gr.reattach(sourceObject);
				// The alarm is built while the old state is still saved; an exception here skips
				// the save, so the custom state is kept and the method returns false.
				EventError102 alarm = constructAlarm(activity, sourceObject);

				// Clearing the custom state drops the saved mappings, so the re-run starts without
				// them.
				sourceObject.setCustomState(null);
				gr.save(sourceObject);
				// The alarm is raised only after the save succeeds.
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, alarm);
				// Ok, we are re-run backup
				return true;
			} catch (Exception e) {
				alerter.error(e);
			}
		}

		return false;
	}

	public boolean detectVm(SourceObject sourceObject, RunDataCopyResponse runDataCopyResponse) {

		if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
			// Do not deal with corrupted savepoint details if execution is stopped
			return false;
		}

		// A source object without a target VID is never handled, even with LAST_SAVEPOINT_MISSING
		// and retry set.
		if (sourceObject.getTargetVid() == null) {
			// Nothing to restore
			return false;
		}

		if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING)
				&& runDataCopyResponse.getRetry()) {
			try {
				initiateMappingRun(sourceObject);
				return true;
			} catch (Throwable t) {
				alerter.error(t);
			}
		}

		return false;
	}

	/**
	 * Same reattach, clear and save steps as detectBackup, but with no alarm.
	 */
	private void initiateMappingRun(SourceObject sourceObject) {
		// currently running job object
		sourceObject = gr.reattach(sourceObject);

		sourceObject.setCustomState(null);

		gr.save(sourceObject);
	}

	private EventError102 constructAlarm(EventConstants.ACTIVITY activity, SourceObject sourceObject) throws Exception {

		// Runs inside a GenericResolver read so the inventory lookups see a reattached object. The
		// alarm names the target item when one is found and falls back to the source item. The
		// activity description is always built from the source item.
		return (EventError102) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				SourceObject so = gr.reattach(sourceObject);
				Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, so.getSourceVid());
				Identifiable targetItem = (Identifiable) InventoryUtils.get(gr, so.getTargetVid());
				Job job = sourceObject.getJob();

				return (T) new EventError102(job, ObjectUtils.firstNonNull(targetItem, sourceItem),
						eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(sourceItem))
				);
			}
		});
	}
}
