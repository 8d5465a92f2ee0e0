/*
 * Builds a report of machines whose backup or replication job steps failed within a requested date
 * range. run resolves the target to jobs, fetches each job's failed steps and the latest alarm
 * text per failed machine, and lets the hypervisor-specific ReportingIntegration add each machine
 * to a map keyed by hypervisor type. create then passes that map to every collector bean that
 * supports the requested output type, and sends the collector's source data to a matching writer
 * bean. init looks up the collector and writer beans once at startup, so it must run before run.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.GroupServiceException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.operations.failedmachineprotection.collector.FailedProtectedMachineReportDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateFailedMachineProtectionReportOperation extends AbstractCreateReportOperation {

	@Autowired
	protected SessionFactory sessionFactory;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private JobExecutionService jobExecutionService;

	@Autowired
	private GroupService groupService;

	@Autowired
	private JobService jobService;

	@Autowired
	private EventDataMiningService eventDataMiningService;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	private Map<String, FailedProtectedMachineReportDataCollector> collectorStrategyBeans;

	private Map<String, ReportWriter> writerStrategyBeans;

	@PostConstruct
	public void init() throws Exception {
		// getBeansOfType with false, false returns only singleton beans and does not eagerly
		// initialize factory beans; both maps are keyed by bean name and are set only here.
		this.collectorStrategyBeans = this.applicationContext.getBeansOfType(FailedProtectedMachineReportDataCollector.class, false, false);
		this.writerStrategyBeans = this.applicationContext.getBeansOfType(ReportWriter.class, false, false);
	}

	@Transactional(readOnly = true)	
	public CreateFailedMachineProtectionReportResponse run(CreateFailedMachineProtectionReportRequest request) throws ReportingServiceException {
		try {
			alerter.l7info("service.reporting.job.failed.protected.machine.report.request", new Object[] { request });

			// create receives this same map instance, and the size given to the response is read
			// after create returns, so it reflects any entries a collector removed, such as the
			// VCLOUD entry the CSV collector takes out.
			Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm = collectData(request);
			GeneratedReport report = create(request.getClientZone(), mapHvTypeFailedVm, request.getOutputType());
			return new CreateFailedMachineProtectionReportResponse(report, mapHvTypeFailedVm.size());
		} catch (Throwable t) {
			// Failures from the helpers are already ReportingServiceException and are wrapped
			// again here, so callers may see nested causes.
			throw new ReportingServiceException(t);
		}
	}

	private GeneratedReport create(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm, ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
		try {
			// Keyed by output type, so if two collectors support the same type, files from the
			// later one in the bean map's iteration order replace earlier files with the same key.
			Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();
			for (FailedProtectedMachineReportDataCollector strategy : this.collectorStrategyBeans.values()) {
				if (strategy.supports(outputType)) {
					SourceDataDto data = strategy.collectData(clientZone, mapHvTypeFailedVm);

					// The timestamp is taken in the client's zone, so the file name shows the
					// client's local time rather than the server's.
					DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
					String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3());
					String fileName = Lang.get("service.reporting.failed.pc.file.pattern", reportTimestamp);
					fileName = RenderingUtils.renderFilename(fileName, "_");

					// generateReport returns null when no writer supports the type; the
					// getTargetFiles call then throws, and the error is wrapped below.
					GeneratedReport report = generateReport(outputType, fileName, data);
					result.putAll(report.getTargetFiles());
				}
			}

			// Empty when no collector supports the output type or the writers produced no target
			// files; either way the caller gets a FeatureNotSupportedException wrapped in
			// ReportingServiceException.
			if (result.isEmpty()) {
				throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
			}

			return new GeneratedReport(result);
		} catch (Throwable t) {
			throw new ReportingServiceException(t);
		}
	}

	private Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> collectData(CreateFailedMachineProtectionReportRequest request) throws ReportingServiceException {
		try {
			List<Job> jobs = getJobs(request.getTarget());
			Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm = new HashMap<>();

			IntegrationHolder<ReportingIntegration> reportingIntegrations = this.integrationLocatorService.getIntegrations(ReportingIntegration.class);

			for (Job job : jobs) {
				// A null pair skips the job; otherwise pair.getOne() is a timestamp passed
				// unchanged to every collectFailedProtectedMachine call for this job, and
				// pair.getTwo() holds the failed steps.
				Pair<DateTime, List<JobExecutionStep>> pair = this.jobExecutionService.getFailedStepsInDateRange(job, request.getStartDate(), request.getFinishDate());
				if (pair == null) {
					continue;
				}
				List<String> listFailedVids = pair.getTwo().stream().map((Function<JobExecutionStep, String>)JobExecutionStep::getSourceVid).collect(Collectors.toList());
				// Maps each failed machine's source vid to its latest alarm message in the same
				// date range; a machine with no entry gets an empty error message below.
				Map<String, String> mapMachineErrorMsg = eventDataMiningService.collectLatestAlarmOfRelatedInSpecificDates(job, listFailedVids, request.getStartDate(), request.getFinishDate(), request.getOutputType());
				String jobName = job.getName();
				// The two branches differ only in the last argument to
				// collectFailedProtectedMachine, which is false for CSV and true for every other
				// output type.
				if (request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV) {
					pair.getTwo().forEach(failedStep -> {
						// Entries are created lazily per hypervisor type, so jobs of the same type
						// share one response; for example, two jobs of one type with 3 and 2
						// failed steps give one map entry and five integration calls.
						if (mapHvTypeFailedVm.get(job.getHvType()) == null) {
							mapHvTypeFailedVm.put(job.getHvType(), new CollectProtectionCoverageInfoResponse());
						}
						String failedVmVid = failedStep.getSourceVid();
						String errorMessage = mapMachineErrorMsg.get(failedVmVid) != null ? mapMachineErrorMsg.get(failedVmVid) : "";
						reportingIntegrations.get(job.getHvType()).collectFailedProtectedMachine(mapHvTypeFailedVm, failedVmVid, jobName, errorMessage, pair.getOne(), false);
					});
				} else {
					pair.getTwo().forEach(failedStep -> {
						if (mapHvTypeFailedVm.get(job.getHvType()) == null) {
							mapHvTypeFailedVm.put(job.getHvType(), new CollectProtectionCoverageInfoResponse());
						}
						String failedVmVid = failedStep.getSourceVid();
						String errorMessage = mapMachineErrorMsg.get(failedVmVid) != null ? mapMachineErrorMsg.get(failedVmVid) : "";
						reportingIntegrations.get(job.getHvType()).collectFailedProtectedMachine(mapHvTypeFailedVm, failedVmVid, jobName, errorMessage, pair.getOne(), true);
					});
				}
			}

			return mapHvTypeFailedVm;
		} catch (Throwable t) {
			throw new ReportingServiceException(t);
		}
	}

	private List<Job> getJobs(Identifiable target) throws GroupServiceException, JobServiceException {
		List<Job> jobs = new ArrayList<>();

		// A null target means every job; a Group expands to the groups getByGroup returns with
		// true, plus the group itself; any other target is cast to Job, so an Identifiable that is
		// neither throws ClassCastException.
		if (target == null) {
			jobs = this.gr.getAllSortedByName(Job.class);
		} else {
			boolean isGroup = target instanceof Group;
			if (isGroup) {
				Group group = (Group) target;
				List<Group> groups = this.groupService.getByGroup(group, true);
				// The list returned by getByGroup must be modifiable, because the parent group is
				// appended to it.
				groups.add(group);
				jobs = this.jobService.getAllInGroupsSortedByName(groups);
			} else {
				jobs.add(((Job) target));
			}
		}

		// 筛选出备份/复制任务
		jobs = jobs.stream().filter(job -> Arrays.asList(Job.TYPE.BACKUP, Job.TYPE.REPLICATION).contains(job.getType())).collect(Collectors.toList());

		// A single Job target that is neither backup nor replication is dropped by the filter,
		// leaving an empty list and an empty report.
		return jobs;
	}

	private GeneratedReport generateReport(ReportingConstants.OUTPUT_TYPE outputType, String fileName, SourceDataDto data) throws ReportingServiceException {

		GeneratedReport report = null;
		// Every supporting writer runs, and the last one in the map's iteration order decides the
		// result; null is returned when no writer supports the type.
		for (ReportWriter writer : this.writerStrategyBeans.values()) {
			if (writer.supports(outputType)) {
				report = writer.write(fileName, outputType, data);
			}
		}

		return report;
	}

}
