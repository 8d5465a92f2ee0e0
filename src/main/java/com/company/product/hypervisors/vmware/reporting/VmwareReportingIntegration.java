/*
 * Builds the VMware parts of reports from the inventory the resolver holds. getReportStorageInfo
 * turns one datastore's sizes into a localized report entry. collectProtectionCoverageInfo first
 * lays out one six-column row per machine in name order. It then walks the backup and replication
 * jobs and fills the job, savepoint and verification cells of the machines they cover, and finally
 * splits the rows into a protected and an unprotected table. collectFailedProtectedMachine adds
 * rows to a response the caller has already placed in a map keyed by hypervisor type, and the two
 * header helpers at the end fix the column order of both tables.
 */
package com.company.product.hypervisors.vmware.reporting;

import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobGeneralInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reporting of VMware: the datastore rows of job reports, the protection coverage of the machines
 * and templates, and the failed machines of VMware jobs.
 */
@Component
public class VmwareReportingIntegration extends AbstractReportingIntegration {

    /**
     * Resolver for every inventory read here: the count of discovery items, the name-sorted walks
     * over machines and jobs, and lookups by vid or id.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Column positions in a coverage row: 0 cluster, 1 host, 2 VM, 3 job names, 4 savepoints, 5
     * verification. "-" marks a column with nothing added yet.
     */
    private static final int INDEX_JOB_NAME = 3;

    /**
     * One datastore entry with a localized free space line: free bytes, free percentage of size,
     * and total size.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        // The localized line takes three arguments in this order: pretty free bytes, free space as
        // a percentage of size, and pretty total size.
        String freeSpace = Lang.get("service.reporting.storage.free.info", RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()), RenderingUtils.prettyBytes(storageInfo.getSize()));
        Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);
        // The icon and its position come from the 24-pixel set, chosen by vid and state;
        // getIconNameFor is passed as the callback and returns null here.
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor);
        ReportJobGeneralInfoDto reportJobGeneralInfoDto = new ReportJobGeneralInfoDto().setUuid(storageInfo.getVid()).setName(storageInfo.getName())
                .setProperties(properties).setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo());

        return new ReportStorageInfoDto().setStorageType(Lang.get("vmware.service.reporting.storage")).setReportJobGeneralInfoDto(reportJobGeneralInfoDto);
    }

    /**
     * Every machine starts as an unprotected row; backup and replication jobs then fill in the job,
     * savepoint and verification columns. Without a vCenter or host the result is an empty list.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            // With no VMware discovery item, no response is added at all, not even an empty one.
            if (gr.getInstanceCount(VmwareDiscoveryItem.class).intValue() == 0) {
                return responses;
            }
            // One response serves the whole run: verification states from every job object are
            // counted into it before its tables are set.
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

            // A linked map keeps the name-sorted machine order for the report rows.
            Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);
            gr.iterateAllSortedByName(VirtualMachine.class, vm -> {
                Cluster cluster = vm.getCluster();
                // Rows are keyed by machine vid because job objects name their source by the same
                // vid. A machine without a cluster gets null in column 0, and columns 3 to 5 start
                // as "-".
                vmVidToInfo.put(InventoryTypeService.toVid(vm), new String[]{
                        cluster == null ? null : cluster.getName(), vm.getHost().getName(), vm.getName(), "-", "-", "-"});
            });

            // The timestamp format is read once and reused for every savepoint cell.
            final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
            gr.iterateAllSortedByName(Job.class, job -> {
                if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
                    return;
                }
                for (JobObject jo : job.getObjects()) {
                    // A job object whose source is not among the listed machines adds nothing.
                    String[] vmInfo = vmVidToInfo.get(jo.getSourceVid());
                    if (vmInfo == null) {
                        continue;
                    }
                    // Each add helper gets the cell's current text, "-" at first, and returns the
                    // new text, so several jobs covering one machine write into the same cell.
                    vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());
                    vmInfo[4] = addSavepointName(vmInfo[4], jo.getTargetVid(), timestampFormat6);
                    JobExecutionStep.VERIFICATION_STATE verificationState = getVmVerificationState(jo.getSourceVid(), job.getId());
                    // The state is accounted once per job object, before it is added to the row's
                    // cell.
                    accountVerificationState(verificationState, response.getVerificationStates());
                    vmInfo[5] = addVmVerificationState(vmInfo[5], verificationState, outputType, false);
                }
            });

            // The protected header is the three location columns plus job, savepoint and
            // verification, six in all, matching the full row length.
            ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(getHeader(), Lang.get("service.reporting.pc.job"),
                    Lang.get("service.reporting.pc.savepoint"), Lang.get("service.reporting.pc.verification")), new ArrayList<>(50));
            ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(), new ArrayList<>(50));
            for (String[] vmInfo : vmVidToInfo.values()) {
                // A job column still holding "-" means no backup or replication job lists the
                // machine. Rows stay in the name order of the linked map.
                if ("-".equals(vmInfo[INDEX_JOB_NAME])) {
                    // Unprotected rows keep only columns 0 to 2, so c1, h1, vm1, -, -, - becomes
                    // c1, h1, vm1, matching the three-column header.
                    unprotectedItemInfo.getRows().add(ArrayUtils.subarray(vmInfo, 0, INDEX_JOB_NAME));
                } else {
                    protectedItemInfo.getRows().add(vmInfo);
                }
            }

            response.setEnabled(true).setTitleSuffix(Lang.get("vmware.service.reporting.pc.suffix")).setProtectedItemsInfo(protectedItemInfo)
                    .setUnprotectedItemsInfo(unprotectedItemInfo).setWeight(1);
            responses.add(response);
            return responses;
        } catch (Throwable t) {
            // Any failure, runtime errors included, leaves as a ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

    /**
     * The VMware entry must already be in the map; its header and title suffix are set with the
     * first failed machine. Vids that are not machines add no row.
     */
    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error,
            DateTime started, boolean escapeHtml) {
        CollectProtectionCoverageInfoResponse response = map.get(CommonConstants.HvType.VMWARE);
        // The null check sets the header and suffix only once, on whichever call comes first;
        // later calls only add rows.
        if (response.getProtectedItemsInfo() == null) {
            response.setProtectedItemsInfo(new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>()))
                    .setTitleSuffix(Lang.get("vmware.service.reporting.failed.pc.suffix"));
        }
        // A non-machine vid still triggers the header setup above but adds no row.
        if (!InventoryTypeService.isVm(vid)) {
            return;
        }

        // The second part of the parsed vid is the id the resolver looks the machine up by.
        VirtualMachine vm = gr.get(VirtualMachine.class, InventoryTypeService.fromVid(vid).getTwo());
        EsxHost host = vm.getHost();
        Cluster cluster = vm.getCluster();
        // The start time uses the same timestamp format as the savepoint cells of the coverage
        // report.
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        String[] vmInfo;
        // HTML output escapes the names and the job name; other output splits the error into a
        // message and a link column.
        if (escapeHtml) {
            vmInfo = new String[]{com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName()),
                    cluster == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(cluster.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(host.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName), startedDate, error};
        } else {
            // Non-HTML rows have seven cells, one per header column, with the error split into its
            // two parts; HTML rows have six and keep the error whole.
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[]{vm.getName(), cluster == null ? null : cluster.getName(), host.getName(), jobName, startedDate,
                    errorMessage.getOne(), errorMessage.getTwo()};
        }
        response.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    /**
     * No own icon name; the icon is named after the vid's type.
     */
    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * A job object whose source is a VMware template is listed among the templates.
     */
    @Override
    public boolean isSourceVmTemplate(JobObjectInfoDto jobObjectInfoDto) {
        // The vid is resolved to whatever object it names; anything but a machine, or a machine
        // that is not a template, gives false.
        Object source = InventoryUtils.get(gr, jobObjectInfoDto.getSourceVid());
        return source instanceof VirtualMachine && ((VirtualMachine) source).isVmTemplate();
    }

    /**
     * Seven columns in the order of the failed-machine rows: VM, cluster, host, job name, date,
     * error, and a last column whose label key is the empty one.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[]{Lang.get("vmware.service.reporting.pc.vm"), Lang.get("vmware.service.reporting.pc.cluster"), Lang.get("vmware.service.reporting.pc.host"),
                Lang.get("service.reporting.job.name"), Lang.get("service.reporting.job.date"), Lang.get("service.reporting.job.error"), Lang.get("service.reporting.job.empty")};
    }

    /**
     * Cluster, host, VM: the order of columns 0 to 2 in coverage rows.
     */
    private String[] getHeader() {
        return new String[]{Lang.get("vmware.service.reporting.pc.cluster"), Lang.get("vmware.service.reporting.pc.host"), Lang.get("vmware.service.reporting.pc.vm")};
    }
}
