/*
 * Builds the lists an external data collector reads as DTOs stamped with the caller's tenant id.
 * The class runs in read-only transactions. Four views are derived from jobs sorted by name:
 * policies, schedules, templates and protected objects. Source lists and job option summaries come
 * from the AbstractHypervisorCollectorServiceIntegration registered for each hypervisor type,
 * found through IntegrationLocatorService. getJobOptionsSummary is public because
 * DataCollectorEventHandlingService also uses it for its log rows.
 */
package com.company.product.services.aptare.core;

import com.company.product.api.services.aptare.dto.DataProtectionServerDto;
import com.company.product.api.services.aptare.dto.PolicyScheduleDto;
import com.company.product.api.services.aptare.dto.PolicyTemplateDto;
import com.company.product.api.services.aptare.dto.ProtectedObjectDto;
import com.company.product.api.services.aptare.dto.ProtectionPolicyDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.aptare.dto.SessionDto;
import com.company.product.api.services.aptare.dto.StorageResourceDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.NetUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The protection data an outside data collector reads, for the tenant the call runs in: the
 * sources, repositories, jobs (as policies), their schedules, sources and runs. The tenant id is
 * given to label the items.
 */
@Service
@Transactional(readOnly = true)
public class DataCollectorService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("AlerterDataCollector")
    private Alerter alerter;

    /**
     * Describes this server from the local hostname and IP and the product name and version.
     */
    public DataProtectionServerDto getDataProtectionServer() {
        ProductVersion version = VersionService.getProductVersion();
        return new DataProtectionServerDto()
                .setHostname(NetUtils.getHostname())
                .setIpAddress(NetUtils.getLocalIp().getIp())
                .setProductName(version.getProductName())
                .setVersion(version.getVersion());
    }

    /**
     * The sources each hypervisor type reports; a type that fails is logged and left out.
     */
    public List<ProtectionSourceDto> getProtectionSourceList(String tenantId) {
        // Integrations are asked one after another; one that returns null adds nothing. Each
        // returned DTO is changed in place by setTenantId before it is added.
        List<ProtectionSourceDto> result = new ArrayList<>();
        for (AbstractHypervisorCollectorServiceIntegration integration : getIntegrations().getIntegrations()) {
            try {
                List<ProtectionSourceDto> sources = integration.collect(tenantId);
                if (sources != null) {
                    sources.forEach(source -> result.add(source.setTenantId(tenantId)));
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return result;
    }

    public List<StorageResourceDto> getStorageResourceList(String tenantId) {
        List<StorageResourceDto> result = new ArrayList<>();
        // The repository type is turned into text with String.valueOf, so a null type becomes the
        // string "null".
        for (BackupRepository br : gr.getAllSortedByName(BackupRepository.class)) {
            result.add(new StorageResourceDto()
                    .setVid(InventoryTypeService.toVid(br))
                    .setName(br.getName())
                    .setType(String.valueOf(br.getType()))
                    .setCapacity(br.getCapacity())
                    .setFreeSpace(br.getFreeSpace())
                    .setTenantId(tenantId));
        }
        return result;
    }

    /**
     * Every job, with the summary of its options that its hypervisor type gives.
     */
    public List<ProtectionPolicyDto> getProtectionPolicyList(String tenantId) {
        List<ProtectionPolicyDto> result = new ArrayList<>();
        // getJobOptionsSummary fetches the integrations again for every job.
        for (Job job : gr.getAllSortedByName(Job.class)) {
            String summary = getJobOptionsSummary(job);
            // Boolean.TRUE.equals treats a null enabled flag as disabled.
            result.add(new ProtectionPolicyDto()
                    .setId(job.getId())
                    .setName(job.getName())
                    .setType(String.valueOf(job.getType()))
                    .setHvType(String.valueOf(job.getHvType()))
                    .setEnabled(Boolean.TRUE.equals(job.getEnabledForProcessing()))
                    .setOptionsSummary(summary)
                    .setTenantId(tenantId));
        }
        return result;
    }

    public List<PolicyScheduleDto> getPolicySchedules(String tenantId) {
        List<PolicyScheduleDto> result = new ArrayList<>();
        for (Job job : gr.getAllSortedByName(Job.class)) {
            // A job whose schedule collection is null adds nothing; a schedule with no start or
            // end time gets a null string for it.
            if (job.getJobSchedules() == null) {
                continue;
            }
            for (JobScheduleProperties schedule : job.getJobSchedules()) {
                result.add(new PolicyScheduleDto()
                        .setId(schedule.getId())
                        .setPolicyId(job.getId())
                        .setPolicyName(job.getName())
                        .setName(schedule.getScheduleName())
                        .setEnabled(Boolean.TRUE.equals(schedule.getEnabled()))
                        .setType(String.valueOf(schedule.getType()))
                        .setEvery(schedule.getEvery())
                        .setStartTime(schedule.getStartTime() == null ? null : schedule.getStartTime().toString())
                        .setEndTime(schedule.getEndTime() == null ? null : schedule.getEndTime().toString())
                        .setTimezone(schedule.getTimezone())
                        .setTenantId(tenantId));
            }
        }
        return result;
    }

    /**
     * The kinds of jobs in use: one template per job type and hypervisor type, with the number of
     * jobs made from it.
     */
    public List<PolicyTemplateDto> getPolicyTemplateList(String tenantId) {
        Map<String, PolicyTemplateDto> templates = new LinkedHashMap<>();
        for (Job job : gr.getAllSortedByName(Job.class)) {
            // The key is the job type and hypervisor type as strings joined by a slash, and
            // LinkedHashMap keeps the order in which each pair first appears among the name-sorted
            // jobs. The first job of a pair creates the template, and every job, that one
            // included, adds one to its count. For example, two jobs sharing a pair and one job
            // with another pair give two templates whose counts have grown by 2 and 1.
            PolicyTemplateDto template = templates.computeIfAbsent(job.getType() + "/" + job.getHvType(), key -> new PolicyTemplateDto()
                    .setType(String.valueOf(job.getType()))
                    .setHvType(String.valueOf(job.getHvType()))
                    .setTenantId(tenantId));
            template.setPolicyCount(template.getPolicyCount() + 1);
        }
        return new ArrayList<>(templates.values());
    }

    public List<ProtectedObjectDto> getProtectedObjectList(String tenantId) {
        List<ProtectedObjectDto> result = new ArrayList<>();
        for (Job job : gr.getAllSortedByName(Job.class)) {
            // One row per job object; a job with an empty object collection adds no rows.
            for (JobObject jobObject : job.getObjects()) {
                result.add(new ProtectedObjectDto()
                        .setPolicyId(job.getId())
                        .setPolicyName(job.getName())
                        .setSourceVid(jobObject.getSourceVid())
                        .setName(jobObject.getName())
                        .setTenantId(tenantId));
            }
        }
        return result;
    }

    /**
     * The job runs that started or finished after the given time.
     */
    public List<SessionDto> getSessionList(DateTime from, String tenantId) {
        List<SessionDto> result = new ArrayList<>();
        // Every JobExecution is read and filtered in memory. A run is kept if either time is
        // strictly after the from time, so a run that started before it but finished after it is
        // included, while one whose only times equal it exactly is not.
        for (JobExecution execution : gr.getAll(JobExecution.class)) {
            DateTime started = execution.getStarted();
            DateTime finished = execution.getFinished();
            if ((started != null && started.isAfter(from)) || (finished != null && finished.isAfter(from))) {
                Job job = execution.getJob();
                // A run without a job falls back to its own name and a null policy id; missing
                // times are sent as 0 rather than null.
                result.add(new SessionDto()
                        .setId(execution.getId())
                        .setPolicyId(job == null ? null : job.getId())
                        .setPolicyName(job == null ? execution.getName() : job.getName())
                        .setState(String.valueOf(execution.getState()))
                        .setStartDate(started == null ? 0 : started.getMillis())
                        .setEndDate(finished == null ? 0 : finished.getMillis())
                        .setTenantId(tenantId));
            }
        }
        return result;
    }

    /**
     * The summary of the job's options that its hypervisor type gives; null for a type without one.
     */
    public String getJobOptionsSummary(Job job) {
        // A hypervisor type with no registered integration gives null.
        IntegrationHolder<AbstractHypervisorCollectorServiceIntegration> integrations = getIntegrations();
        if (!integrations.exists(job.getHvType())) {
            return null;
        }
        AbstractHypervisorCollectorServiceIntegration integration = integrations.get(job.getHvType());
        // Only BACKUP jobs use the backup summary; every other job type, null included, gets the
        // recovery summary.
        return Job.TYPE.BACKUP.equals(job.getType()) ? integration.getBackupJobOptionsSummary(job)
                : integration.getRecoveryJobOptionsSummary(job);
    }

    private IntegrationHolder<AbstractHypervisorCollectorServiceIntegration> getIntegrations() {
        return integrationLocatorService.getIntegrations(AbstractHypervisorCollectorServiceIntegration.class);
    }
}
