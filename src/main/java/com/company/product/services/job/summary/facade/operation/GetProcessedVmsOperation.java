/*
 * Builds the processed-VMs report. It selects job execution steps that either finished within the
 * requested number of minutes or are still in a non-terminal state, and groups them into jobs,
 * then VMs, then runs. run streams each step through a resolver callback and keeps local maps so
 * each job, per-job VM, transporter host and retention text is built once per request. The three
 * load helpers either return a cached entry or create and store one. When an inventory lookup
 * gives null, the name becomes the localized "common.na" text.
 */
package com.company.product.services.job.summary.facade.operation;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse.JobInfo;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse.RunInfo;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse.TransporterHostInfo;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse.VmInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetProcessedVmsOperation {

    /**
     * Used both to iterate the matching steps and to look up VM and transporter host names by vid.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobSummaryService jobSummaryService;

    public GetProcessedVmsResponse run(GetProcessedVmsRequest request) {

        // The filter's time window is computed from the current time when the call starts.
        Filter filter = createFilter(request);

        // The maps are local to this call and captured by the callback, so nothing is shared
        // between requests.
        Map<Long, JobInfo> jobMap = new HashMap<>();
        Map<String, VmInfo> vmMap = new HashMap<>();
        Map<String, TransporterHostInfo> transporterMap = new HashMap<>();
        // jobMap only deduplicates; this list keeps jobs in the order their first step arrives,
        // since a HashMap would not preserve it.
        List<JobInfo> jobList = new ArrayList<>();
        // Several steps share one execution, so each execution's retention policy is rendered only
        // once.
        Map<Long, String> jobExecutionIdToRetentionInfo = new HashMap<>();

        gr.iterateMultipleByFilter(JobExecutionStep.class, value -> {
            JobExecutionStep item = value;

            Job job = item.getJob();
            JobExecution jobExecution = item.getJobExecution();
            // Must be checked before load, which inserts the entry; checking afterwards would
            // always find the job and never add it to jobList.
            boolean newJob = !jobMap.containsKey(job.getId());
            JobInfo jobInfo = load(job, jobMap);
            if (newJob) {
                jobList.add(jobInfo);
            }

            String retentionInfo = jobExecutionIdToRetentionInfo.get(jobExecution.getId());
            // A null result is not cached as such, so if rendering gives null it is rendered again
            // for the execution's next step.
            if (null == retentionInfo) {
                jobExecutionIdToRetentionInfo.put(jobExecution.getId(),
                        retentionInfo = jobSummaryService.renderRetentionPolicy(jobExecution, job.getJobOptions()));
            }

            // Prefixing the job id scopes VMs per job; for example, job id 12 and vid "v1" give
            // key "12v1", so the same VM under two jobs gets two entries.
            String vmInJobKey = job.getId().toString() + item.getSourceVid();
            // Checked before load for the same reason as newJob: load inserts the key.
            boolean newVm = !vmMap.containsKey(vmInJobKey);
            VmInfo vmInfo = load(item.getSourceVid(), vmMap, vmInJobKey);
            if (newVm) {
                jobInfo.getVmInfoList().add(vmInfo);
            }
            // A step with a null transporter vid yields a null TransporterHostInfo, so RunInfo can
            // hold nulls here.
            TransporterHostInfo sourceTransporterInfo = load(item.getSourceTransporterHostVid(), transporterMap);
            TransporterHostInfo targetTransporterInfo = load(item.getTargetTransporterHostVid(), transporterMap);
            // Boolean.TRUE.equals turns a null fullBackup into false instead of failing on
            // unboxing.
            RunInfo runInfo = new RunInfo(
                    InventoryTypeService.toVid(item),
                    DtoHelperService.convertTo(ApiConstants.JOB_EXECUTION_STEP_STATE.class, item.getState()),
                    DtoHelperService.convertTo(ApiConstants.JOB_EXECUTION_STATE.class, jobExecution.getState()),
                    item.getStarted(),
                    item.getFinished(),
                    item.getDataTransferred(),
                    item.getDataTransferredUncompressed(),
                    item.getDataTransferredLastRetry(),
                    item.getDataTransferredUncompressedLastRetry(),
                    DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class, item.getTransporterModes()),
                    item.getScheduleId(),
                    jobExecution.getSummary().getScheduleName(),
                    Boolean.TRUE.equals(item.getFullBackup()),
                    sourceTransporterInfo,
                    targetTransporterInfo,
                    retentionInfo);
            // Runs are appended in the order steps arrive, which follows the filter's sort on
            // started.
            vmInfo.getRunInfoList().add(runInfo);

        }, filter);

        return new GetProcessedVmsResponse(jobList);
    }

    /**
     * Static because building a job entry needs only the job itself, not the resolver.
     */
    private static JobInfo load(Job job, Map<Long, JobInfo> jobMap) {
        JobInfo jobInfo = jobMap.get(job.getId());
        if (null == jobInfo) {
            jobInfo = new JobInfo(
                    InventoryTypeService.toVid(job),
                    job.getName(),
                    DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()),
                    new ArrayList<>());
            jobMap.put(job.getId(), jobInfo);
        }
        return jobInfo;
    }

    private VmInfo load(String vid, Map<String, VmInfo> vmMap, String vmInJobKey) {

        VmInfo vmInfo = vmMap.get(vmInJobKey);
        if (null == vmInfo) {
            // A null lookup result, such as a VM no longer in inventory, gets the "common.na" name
            // instead of failing.
            Identifiable vm = (Identifiable) InventoryUtils.get(gr, vid);
            List<RunInfo> runList = new ArrayList<>();
            vmInfo = new VmInfo(vid,
                    null == vm ? Lang.get("common.na") : vm.getName(),
                    runList);
            // Stored under the job-scoped key, while the VmInfo itself carries the raw vid.
            vmMap.put(vmInJobKey, vmInfo);
        }
        return vmInfo;
    }

    private TransporterHostInfo load(@N String vid, Map<String, TransporterHostInfo> transporterMap) {
        // A null vid skips both the lookup and the insert and returns null, so no null key enters
        // the map.
        TransporterHostInfo transporterHostInfo = (null != vid) ? transporterMap.get(vid) : null;
        if (null == transporterHostInfo && vid != null) {
            Identifiable transporterHost = (Identifiable) InventoryUtils.get(gr, vid);
            // The assignment inside put both caches the new entry and keeps it as the return
            // value.
            transporterMap.put(vid, transporterHostInfo = new TransporterHostInfo(vid,
                    null == transporterHost ? Lang.get("common.na") : transporterHost.getName()));
        }
        return transporterHostInfo;
    }

    private static Filter createFilter(GetProcessedVmsRequest request) {
        // For example, 60 keeps steps that finished at or after one hour before now.
        int minutes = request.getPeriodMinutes();
        DateTime dateStart = DateTime.now().minusMinutes(minutes);

        // A single OR criterion: finished at or after dateStart, or state among the non-terminal
        // states, so running steps are included whenever they started.
        List<FilterCriterion> criteria = CollectionUtils.arl(
                new FilterCriterion()
                        .setType(FilterCriterion.TYPE.OR)
                        .setCriteria(CollectionUtils.arl(
                                new FilterCriterion().setName("finished").setType(FilterCriterion.TYPE.GTE).setValue(dateStart),
                                new FilterCriterion().setName("state").setType(FilterCriterion.TYPE.IN).setValues(Arrays.asList(JobExecutionStep.STATE.getNonTerminalStates()))))
        );

        // The sort on started sets the order in which steps reach the callback, and so the order
        // of jobs, VMs and runs in the response.
        return Filter.create()
            .setUseUnlimitedCount(true)
            .withSort("started", false)
            .setCriteria(criteria);
    }

}
