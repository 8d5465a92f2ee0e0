/*
 * Creates one waiting execution step for each source of a job run that still exists in inventory,
 * and records the steps in the run context. run loads the job execution and walks the sources in
 * resolved execution order. For each source found, it creates a step, decides whether the step
 * should run, be skipped or fail, and stores metadata keyed by the source's vid. A source missing
 * from inventory raises an alarm or a logged warning. The metadata map is then attached to the
 * context, and the step ids are registered with the run statistics as WAITING.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(CreateExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class CreateExecutionSteps extends AbstractJobAction implements SupportsMainRun {

	/**
	 * Prototype scope gives every lookup of this bean name its own instance.
	 */
	public static final String BEAN_NAME = "CreateExecutionSteps";

	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	@Autowired
	private JobExecutionService jobExecutionService;

	@Autowired
	private JobService jobService;

	@Autowired
	private EventRenderingService eventRenderingService;

	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public RunJobActionResponse run(RunJobActionRequest request) {
		try {
			JobRunContext context = request.getContext();
			//attach jobExecution to hibernate session
			JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

			Job job = jobExecution.getJob();

			// The count is used only to size the map and the list below.
			int sourceSize = jobService.getSourceObjectsIncludeChildren(job).size();

			Map<String, ExecutionStepMetadata> jobObjectToStep = new HashMap<>(sourceSize);
			List<Long> executionStepIdList = new ArrayList<>(sourceSize);

			List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
			// Steps get a WAITING verification state only when the job's verification type is not
			// NONE; otherwise their verification state is null.
			boolean vmVerificationEnabled = job.getJobOptions().getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

			String[] sourceVids = jobExecution.getSourceVids();
			// A missing vid array stays null rather than becoming an empty set, and
			// determineRunType treats null as an error for a SPECIFIC run.
			Set<String> sourceVidsToProcess = sourceVids == null ? null : CollectionUtils.set(sourceVids);

			int sourceEmptyCount = 0;
			// Earlier alarms of this kind are dismissed before the loop, so the loop can raise new
			// ones for the sources missing in this run.
			if(alerter.existNotDismissed(job, SourceItemNotFoundRunAlarm.class)) {
				alerter.dismissAlarmsWithName(SourceItemNotFoundRunAlarm.class);
			}
			// The index i becomes the step's priority, so priority follows the resolved execution
			// order.
			for (int i = 0; i < orderedList.size(); i++) {
				SourceObject jo = orderedList.get(i);

				Identifiable sourceObject = InventoryUtils.get(gr, jo.getSourceVid());
				if(sourceObject == null) {
					Job.TYPE jobType = job.getType();
					// A removal timestamp on the job object marks the source as removed by the
					// user, rather than merely absent from inventory.
					boolean sourceObjectsWasDeletedByUser = jo.getRemoveBoDatetime() != null;
					if(sourceObjectsWasDeletedByUser && showAlarmWhenSourceIsEmpty(jobType)) {
						// Источник удален пользователем: сообщим об этом,
						// а остальные источники попробуем обработать
						EventConstants.ACTIVITY activity = JobUtils.toEventActivity(jobType, job.getTargetStorageType());
						JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType());
						alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotFoundRunAlarm(job, jo, descriptor));
						sourceEmptyCount++;
					} else {
						// В остальных случаях только пишем предупреждение в лог
						alerter.l7warn(Lang.get("services.jobrunner.job.action.source.not.found", jo.getSourceVid()));
					}
				} else {
					// An exception thrown while choosing the run type reaches the outer catch and
					// fails the whole action, so steps already created in earlier iterations are
					// not registered.
					ExecutionStepMetadata.RUN_TYPE runType = determineRunType(jo, jobExecution.getRunType(), context, sourceVidsToProcess);

					JobExecutionStep step = jobExecutionStepService.create(job,
										jobExecution,
										jo,
										JobExecutionStep.STATE.WAITING,
										vmVerificationEnabled ? JobExecutionStep.VERIFICATION_STATE.WAITING : null,
										request.getContext().getJobRunStatistics().getJobStarted(),
										context.getJobSchedule() != null ? context.getJobSchedule().getId() : null);

					// For a backup vid, the hypervisor type comes from the stored backup object;
					// for any other vid, it is derived from the vid's type info.
					CommonConstants.HvType sourceHvType;
					if (InventoryTypeService.isBackup(jo.getSourceVid())) {
						final BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, jo.getSourceVid());
						final CommonConstants.HvType backupHvType = backupObject.getHvType();
						sourceHvType = backupHvType;
					} else {
						sourceHvType = InventoryTypeService.getTypeInfoFromVid(jo.getSourceVid()).getHvType();
					}

					ExecutionStepMetadata metadata = new ExecutionStepMetadata(
							step.getId(),
							new SourceObjectInfo(jo.getSourceVid(), sourceObject.getName(), sourceObject.getId(), sourceHvType, jo instanceof ChildJobObject),
							runType,
							i);

					// A later source mapping to the same key replaces the earlier metadata, while
					// its step id is still appended to the list.
					jobObjectToStep.put(InventoryTypeService.toVid(jo), metadata);
					executionStepIdList.add(step.getId());
				}
			}

			// Example: a REPLICATION job with three sources, all removed by the user, counts 3 ==
			// 3 and fails without retry. One source that is missing but not removed by the user is
			// only logged, so the count stays below the size. An empty ordered list also takes
			// this branch, since 0 == 0.
			if(sourceEmptyCount == orderedList.size()) {
				// Если не осталось ни одного объекта для работы
				alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.all.source.not.found");
				return RunJobActionResponse.failed(Lang.get("services.jobrunner.job.action.all.source.not.found")).setCanRetry(false);
			}

			context.addActionState(new ExecutionStepState(jobObjectToStep));

			context.getJobRunStatistics().registerSteps(executionStepIdList, JobExecutionStep.STATE.WAITING);

			return RunJobActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobActionResponse.failed(t);
		}
	}


	/**
	 * Starts from RUN and sets FAIL for initially failed sources. A stopped source is forced to
	 * SKIP. Otherwise the job's run type may override FAIL. Example: an initially failed source in
	 * a SPECIFIC run that lists its vid ends as RUN. Under ALL it stays FAIL. Under
	 * NOT_PROCESSED_ON_LAST_RUN it stays FAIL unless its previous step succeeded or was skipped.
	 */
	private ExecutionStepMetadata.RUN_TYPE determineRunType(SourceObject jo,
			JobExecution.RUN_TYPE runType,
			JobRunContext context,
			@N Set<String> sourceVidsToProcess) throws JobExecutionServiceException {
		ExecutionStepMetadata.RUN_TYPE stepRunType = ExecutionStepMetadata.RUN_TYPE.RUN;

		String sourceVid = jo.getSourceVid();

		if(context.isInInitiallyFailedSourceVids(sourceVid)) {
			stepRunType = ExecutionStepMetadata.RUN_TYPE.FAIL;
		}
		if(context.isInStoppedSourceVids(sourceVid)) {
			stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
		} else {
			switch (runType) {
				case ALL:
					break;
				case NOT_PROCESSED_ON_LAST_RUN:
					JobExecutionStep lastStep = getLastExecutionStep(jo);
					//skip step, if its copy on last execution succeeded or was skipped
					if (lastStep != null && (lastStep.isSucceeded() || lastStep.getState() == JobExecutionStep.STATE.SKIPPED)) {
						stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
					}
					break;
				case SPECIFIC:
					// A SPECIFIC run needs an explicit list of vids, so a missing list is rejected
					// instead of being treated as "run none".
					if (sourceVidsToProcess == null) {
						throw new FeatureNotSupportedException("unsupported condition: empty VMs to run");
					}
					stepRunType = sourceVidsToProcess.contains(sourceVid) ? ExecutionStepMetadata.RUN_TYPE.RUN : ExecutionStepMetadata.RUN_TYPE.SKIP;
					break;
				default:
					throw new FeatureNotSupportedException("unsupported run type: " + runType);
			}
		}
		return stepRunType;
	}

	@Override
	public int getRunWeight(JobRunContext jobRunContext) {
		return 1;
	}

	/**
	 * Takes the second of the two latest executions as the previous run, and returns its first
	 * step for this source's vid. Returns null when the service yields anything other than exactly
	 * two executions, or when that run has no step for the vid. In either case the caller does not
	 * skip the source.
	 */
	private JobExecutionStep getLastExecutionStep(SourceObject sourceObject) throws JobExecutionServiceException {
		Job job = gr.reattach(sourceObject.getJob());
		List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutions(job);
		if (jobExecutions.size() != 2) {
			return null;
		}
		JobExecution lastRun = jobExecutions.get(1);
		List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class, null,
				"sourceVid", sourceObject.getSourceVid(), "jobExecution", lastRun);
		if (steps.isEmpty()) {
			return null;
		}
		return steps.get(0);
	}

	/**
	 * Определяет, нужно ли показывать alarm при отсутствии удаленного пользователем источника.
	 *
	 * @param jobType - тип задачи
	 * @return true только для восстановления, копирования бэкапов и репликации
	 */
	private boolean showAlarmWhenSourceIsEmpty(Job.TYPE jobType) {
		return jobType == Job.TYPE.RECOVERY_VMS
			|| jobType == Job.TYPE.BACKUP_COPY
			|| jobType == Job.TYPE.REPLICATION;
	}
}
