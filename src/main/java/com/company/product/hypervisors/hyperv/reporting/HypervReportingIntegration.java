/*
 * Supplies the Hyper-V parts of reporting: a storage summary row, a protection coverage report,
 * and rows for machines whose job failed. Coverage first snapshots every VM into a name-ordered
 * map of string rows. It then walks backup and replication jobs to fill in the job, savepoint and
 * verification cells, and finally splits the rows into protected and unprotected tables. Row cells
 * are positional and must stay in step with the header arrays built below.
 */
package com.company.product.hypervisors.hyperv.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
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

@Component
public class HypervReportingIntegration extends AbstractReportingIntegration
{
    @Autowired
    private GenericResolver gr;

    /**
     * Cell of a coverage row that holds job names. Cells 0 to 2 are cluster, host and VM name, 4
     * is savepoint and 5 is verification, and this index also marks where unprotected rows are
     * cut.
     */
    private static final int INDEX_JOB_NAME = 3;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo)
    {
        ReportStorageInfoDto reportStoragesInfoDto = new ReportStorageInfoDto();

        // Free and size feed both the pretty-printed byte amounts and the percentage, so the text
        // gives free space, its share of the total, and the total.
        String freeSpace = Lang.get("service.reporting.storage.free.info", RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getFree())), RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()), RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getSize())));
        Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);
        ReportJobGeneralInfoDto reportJobGeneralInfoDto = new ReportJobGeneralInfoDto().setUuid(storageInfo.getVid()).setName(storageInfo.getName()).setProperties(properties);

        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor);

        reportJobGeneralInfoDto.setProperties(properties).setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo());

        return reportStoragesInfoDto.setStorageType(Lang.get("hyperv.service.reporting.storage")).setReportJobGeneralInfoDto(reportJobGeneralInfoDto);
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException
    {
        try
        {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            
            // With no discovery items at all, the method returns an empty list, so no coverage
            // response is reported.
            if (gr.getInstanceCount(HypervDiscoveryItem.class).intValue() == 0)
            {
                //disable
                response.setEnabled(false);
                return responses;
            }

            // LinkedHashMap keeps insertion order, which is the VM name order from the sorted
            // iteration, so the report rows come out sorted by VM name. Keys are inventory vids,
            // because job objects reference their sources by vid.
            Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);

            gr.iterateAllSortedByName(VirtualMachine.class, item -> {
                HypervHost host = item.getHost();
                HypervCluster cluster = host.getCluster();
                // A row starts as cluster (null for a host without a cluster), host and VM name,
                // followed by "-" placeholders for job, savepoint and verification.
                String[] vmInfo = {
                        cluster == null ? null : cluster.getName(), host.getName(), item.getName(), "-", "-", "-"
                };
                vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
            });

            final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
            gr.iterateAllSortedByName(Job.class, job -> {
                // Only backup and replication jobs count toward protection.
                if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION)
                {
                    return;
                }

                List<JobObject> jobObjects = job.getObjects();
                for (JobObject jo : jobObjects)
                {
                    String sourceVm = jo.getSourceVid();
                    String[] vmInfo = vmVidToInfo.get(sourceVm);
                    // Job objects whose source vid is not in the VM map are skipped.
                    if (vmInfo == null)
                    {
                        continue;
                    }

                    // Each helper gets the cell's current value and its result replaces the cell,
                    // so a VM covered by several job objects passes through these helpers once per
                    // job object.
                    vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());

                    vmInfo[4] = addSavepointName(vmInfo[4], jo.getTargetVid(), timestampFormat6);

                    // The same looked-up state goes into the response-level verification states
                    // and is rendered into the row's verification cell for the output type.
                    JobExecutionStep.VERIFICATION_STATE verificationState = getVmVerificationState(sourceVm, job.getId());
                    accountVerificationState(verificationState, response.getVerificationStates());
                    vmInfo[5] = addVmVerificationState(vmInfo[5], verificationState, outputType, false);
                }
            });

            // The protected table adds job, savepoint and verification headers to the three
            // location headers, which matches the six-cell rows. The unprotected table keeps only
            // the three location headers.
            ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(getHeader(outputType), Lang.get("service.reporting.pc.job"), Lang.get("service.reporting.pc.savepoint"), Lang.get("service.reporting.pc.verification")), new ArrayList<>(50));
            ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType), new ArrayList<>(50));
            for (String[] vmInfo : vmVidToInfo.values())
            {
                // A row whose job cell is still the "-" placeholder goes to the unprotected table,
                // cut to its first three cells. For example, {c1, h1, vm1, "-", "-", "-"} becomes
                // {c1, h1, vm1}. Any other row is added whole.
                ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
                targetItem.getRows().add(targetItem == unprotectedItemInfo ? ArrayUtils.subarray(vmInfo, 0, INDEX_JOB_NAME) : vmInfo);
            }

            response.setEnabled(true).setTitleSuffix(Lang.get("hyperv.service.reporting.pc.suffix")).setProtectedItemsInfo(protectedItemInfo).setUnprotectedItemsInfo(unprotectedItemInfo).setWeight(1);

            responses.add(response);
            return responses;
        }
        catch (Throwable t)
        {
            // Any failure during collection, including runtime errors thrown inside the iteration
            // callbacks, is wrapped with its cause in ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml)
    {
        // Expects the map to already hold a HYPERV entry. The first call creates the protected
        // items table with the failed-machine header and a Hyper-V title suffix, and later calls
        // append to that same table.
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.HYPERV);
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null)
        {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("hyperv.service.reporting.failed.pc.suffix"));
        }

        // The table is set up even when the vid is not a VM, but only VM vids add a row. The
        // second element of the parsed vid is the VM id used for the lookup.
        if (!InventoryTypeService.isVm(vid))
        {
            return;
        }

        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        VirtualMachine vm = gr.get(VirtualMachine.class, pair.getTwo());
        HypervHost host = vm.getHost();
        HypervCluster cluster = host.getCluster();
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

        String[] vmInfo;
        // HTML output escapes the VM, cluster, host and job names and keeps the error text in a
        // single cell, which gives six cells in VM, cluster, host order.
        if (escapeHtml)
        {
            vmInfo = new String[] {
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName()), cluster == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(cluster.getName()), com.company.product.services.i18n.RenderingUtils.escapeHtml(host.getName()), com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName), startedDate, error
            };
        }
        else
        {
            // Plain output splits the error through extractError into two cells, which gives seven
            // cells that line up with the seven header entries.
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[] {
                    vm.getName(), cluster == null ? null : cluster.getName(), host.getName(), jobName, startedDate, errorMessage.getOne(), errorMessage.getTwo()
            };
        }
        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    /**
     * Returns null for every vid. This is the callback handed to the storage icon helper in
     * getReportStorageInfo.
     */
    @Override
    public String getIconNameFor(String vid)
    {
        return null;
    }

    /**
     * Seven columns: VM, cluster, host, job name, date, error, and a last column that the second
     * part of extractError fills in plain output.
     */
    private String[] getFailedMachineReportHeader()
    {
        return new String[] {
                Lang.get("hyperv.service.reporting.pc.vm"), Lang.get("hyperv.service.reporting.pc.cluster"), Lang.get("hyperv.service.reporting.pc.host"), Lang.get("service.reporting.job.name"), Lang.get("service.reporting.job.date"), Lang.get("service.reporting.job.error"), Lang.get("service.reporting.job.empty")
        };
    }

    /**
     * CSV output uses separate message keys for the cluster and host labels. Both variants order
     * the columns cluster, host, VM, which matches the coverage rows.
     */
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType)
    {
        String[] header;
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV)
        {
            header = new String[] {
                    Lang.get("hyperv.service.reporting.csv.pc.cluster"), Lang.get("hyperv.service.reporting.csv.pc.host"), Lang.get("hyperv.service.reporting.pc.vm")
            };
        }
        else
        {
            header = new String[] {
                    Lang.get("hyperv.service.reporting.pc.cluster"), Lang.get("hyperv.service.reporting.pc.host"), Lang.get("hyperv.service.reporting.pc.vm")
            };
        }
        return header;
    }
}
