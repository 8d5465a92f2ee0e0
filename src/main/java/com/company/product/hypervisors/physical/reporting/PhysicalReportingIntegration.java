/*
 * Supplies the physical-machine part of reports: a storage summary, a protection coverage table
 * and rows for machines whose jobs failed. Coverage is built in two passes over the
 * GenericResolver. First, each physical machine gets a row keyed by its vid. Then each backup or
 * replication job writes its name and savepoint into the rows of the machines it covers. Rows
 * still showing "-" as the job name go to the unprotected table and the rest to the protected one.
 * Failed-machine rows are appended to a response map owned by the caller, whose table is created
 * on the first call.
 */
package com.company.product.hypervisors.physical.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
public class PhysicalReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private GenericResolver gr;

    /**
     * Position of the job name in a machine row: index 0 holds the host and INDEX_JOB_NAME + 1
     * holds the savepoint, matching the three cells built by toVmInfo.
     */
    private static final int INDEX_JOB_NAME = 1;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        ReportStorageInfoDto reportStoragesInfoDto = new ReportStorageInfoDto();

        // The free-space text is filled from the storage's free bytes, its free percentage of the
        // total size and the total size, with the byte values pretty-printed.
        String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));

        Map<Object, Object> properties = CollectionUtils.lmap(
                "service.reporting.storage.free", freeSpace
        );

        ReportJobGeneralInfoDto reportJobGeneralInfoDto = new ReportJobGeneralInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties);

        // Icon name and position are chosen from the storage vid and state at the SZ_24 size, with
        // getIconNameFor as the name lookup.
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor);
        reportJobGeneralInfoDto.setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo());

        return reportStoragesInfoDto
                .setStorageType(Lang.get("physical.service.reporting.storage"))
                .setReportJobGeneralInfoDto(reportJobGeneralInfoDto);
    }


    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();

            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            // With no discovery items the response is only marked disabled and is never added, so
            // the returned list is empty.
            if (gr.getInstanceCount(PhysicalDiscoveryItem.class) == 0) {
                // no Physical hypervisors discovered
                response.setEnabled(false);
            } else {
                // The LinkedHashMap keeps machines in the order the resolver yields them, so table
                // rows follow that order; the arrays stored here are the same ones the job pass
                // edits in place.
                Map<String, String[]> pmVidToInfo = new LinkedHashMap<>(100);
                gr.iterateAllSortedByName(PhysicalMachine.class, item -> {
                    String[] vmInfo = toVmInfo(outputType, item);
                    pmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
                });

                // and iterate through all the jobs adding job and savepoint name to matched machine
                String timestampFormat6 = LocaleUtils.getTimestampFormat6();
                gr.iterateAllSortedByName(Job.class, job -> {
                    // Only backup and replication jobs count as protecting a machine; every other
                    // job type is skipped.
                    if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
                        return;
                    }
                    List<JobObject> jobObjects = job.getObjects();

                    for (JobObject jo : jobObjects) {
                        String sourceVm = jo.getSourceVid();
                        // A job object whose source vid is not a known physical machine has no row
                        // and is ignored.
                        String[] vmInfo = pmVidToInfo.get(sourceVm);
                        if (vmInfo == null) {
                            continue;
                        }
                        // A machine covered by several jobs accumulates their names and savepoints
                        // through addJobName and addSavepointName, starting from the "-"
                        // placeholder.
                        vmInfo[INDEX_JOB_NAME] = addJobName (vmInfo[INDEX_JOB_NAME], job.getName());
                        vmInfo[INDEX_JOB_NAME + 1] = addSavepointName(vmInfo[INDEX_JOB_NAME + 1], jo.getTargetVid(), timestampFormat6);
                    }
                });

                //split PMs into two groups Protected and NotProtected
                ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(getHeader(outputType),
                        Lang.get("service.reporting.pc.job"),
                        Lang.get("service.reporting.pc.savepoint")
                ), new ArrayList<>(50));
                // The protected header is the base header plus job and savepoint columns, matching
                // full three-cell rows. The unprotected header is the base header alone, matching
                // rows cut down to the host cell.
                ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType), new ArrayList<>(50));

                for (String[] vmInfo : pmVidToInfo.values()) {
                    // A row whose job name is still "-" was matched by no job. For example, ["h1",
                    // "-", "-"] becomes the unprotected row ["h1"], because subarray keeps indexes
                    // from 0 up to INDEX_JOB_NAME, exclusive.
                    ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo : protectedItemInfo;
                    targetItem.getRows().add(targetItem == unprotectedItemInfo ? ArrayUtils.subarray(vmInfo, 0, INDEX_JOB_NAME) : vmInfo);
                }


                response.setEnabled(true)
                        .setTitleSuffix(Lang.get("physical.service.reporting.pc.suffix"))
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(3);
                responses.add(response);
            }

            return responses;
        } catch (Throwable err) {
            // Any failure in either pass or while building the tables is rethrown as
            // ReportingServiceException wrapping the cause.
            throw new ReportingServiceException(err);
        }
    }


    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
                                              String vid, String jobName, String error, DateTime started, boolean escapeHtml) {

        // The map must already hold a PHYSICAL entry; without one, the next line throws
        // NullPointerException.
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.PHYSICAL);

        // The first failed machine sets up the table with the six-column failed-machine header and
        // the failed title suffix; later calls only append rows.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(
                    getFailedMachineReportHeader(), new ArrayList<>()
            );
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("physical.service.reporting.failed.pc.suffix"));
        }

        // The vid is split back into its parts, and the numeric second part is used as the machine
        // id for the lookup.
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        PhysicalMachine physicalMachine = gr.get(PhysicalMachine.class, pair.getTwo());
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

        String[] vmInfo;
        // The HTML row escapes name, host and job name and keeps error as one cell, giving five
        // cells. The other row splits error in two with extractError, giving six cells.
        if (escapeHtml) {
            vmInfo = new String[] {
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(physicalMachine.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(physicalMachine.getDiscoveryItem().getHost()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
            };
        } else {
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[] {
                    physicalMachine.getName(),
                    physicalMachine.getDiscoveryItem().getHost(),
                    jobName,
                    startedDate,
                    errorMessage.getOne(),
                    errorMessage.getTwo()
            };
        }

        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    @Override
    public String getIconNameFor(String vid) {
        // Always returns null; it is the icon-name lookup passed to getStorageIconAndPos.
        return null;
    }

    /**
     * Six column titles: machine, host, job name, date, error and one extra column, matching the
     * six-cell non-HTML rows.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[] {
                Lang.get("physical.service.reporting.failed.pc.pm"),
                Lang.get("physical.service.reporting.failed.pc.host"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")
        };
    }

    /**
     * Builds the starting three-cell row: the host, then "-" placeholders for job name and
     * savepoint; outputType does not change the row.
     */
    private String[] toVmInfo(ReportingConstants.OUTPUT_TYPE outputType, PhysicalMachine item) {
        return new String[] {
                (item.getDiscoveryItem()).getHost(),
                "-", //job name
                "-" //savepoint
        };
    }

    /**
     * Both output types yield a single host column; only the localization key differs between CSV
     * and other outputs.
     */
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
        String[] header;
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
            header = new String[] {
                    Lang.get("physical.service.reporting.csv.pc.host"),
            };
        } else {
            header = new String[] {
                    Lang.get("physical.service.reporting.pc.host")
            };
        }
        return header;
    }
}
