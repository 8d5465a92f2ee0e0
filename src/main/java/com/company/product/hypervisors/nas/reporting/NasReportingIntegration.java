/*
 * Builds the NAS sections of reports: a storage summary card, a protection-coverage table that
 * splits file shares into protected and unprotected, and rows for failed backups. For coverage,
 * every file share becomes a four-slot row keyed by its vid. Backup jobs are then walked and fill
 * the job and savepoint slots of matching rows in place. Finally, rows are split by whether the
 * job slot still holds the '-' placeholder. Failed-backup rows are appended to the NAS entry of a
 * caller-supplied map, and the table header is created on first use. All inventory and job data is
 * read through the injected resolver.
 */
package com.company.product.hypervisors.nas.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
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
public class NasReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private GenericResolver genericResolver;

    /**
     * Position of the job slot in a coverage row (name, path, job, savepoint). The savepoint slot
     * is INDEX_JOB_NAME + 1, and unprotected rows keep only the slots before this index.
     */
    private static final int INDEX_JOB_NAME = 2;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(final StorageInfoDto storageInfo) {
        final ReportStorageInfoDto reportStoragesInfoDto = new ReportStorageInfoDto();

        // Free-space text combines free bytes, free as a percentage of total size, and total
        // bytes, all from the same storage info.
        String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));

        Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);

        ReportJobGeneralInfoDto reportJobGeneralInfoDto = new ReportJobGeneralInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties);

        // Icon name and position are chosen from the storage vid and state, with this class's
        // getIconNameFor passed in as the name lookup.
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor);
        reportJobGeneralInfoDto
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo());

        return reportStoragesInfoDto
                .setStorageType(Lang.get("nas.service.reporting.storage"))
                .setReportJobGeneralInfoDto(reportJobGeneralInfoDto);
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();

            final CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

            // With no NAS discovery items the response is marked disabled, but only the other
            // branch adds it to the list. The caller therefore receives an empty list in this
            // case.
            if (genericResolver.getInstanceCount(NasDiscoveryItem.class).intValue() == 0) {
                response.setEnabled(false);
            } else {
                // An insertion-ordered map keeps the by-name order in which file shares are
                // visited, so report rows come out in that order. The 100 is only the initial
                // capacity.
                final Map<String, String[]> fsVidToInfo = new LinkedHashMap<>(100);
                genericResolver.iterateAllSortedByName(NasFileShare.class, item -> {
                    // (name, path, job, savepoint), '-' just placeholder
                    String[] itemInfo = new String[]{
                            item.getDiscoveryItem().getName(),
                            item.getPath(), "-", "-"
                    };
                    // Rows are keyed by inventory vid so that the source vids of job objects can
                    // find them. Each row array is shared by reference and later changed in place.
                    fsVidToInfo.put(InventoryTypeService.toVid(item), itemInfo);
                });

                final String timestampFormat6 = LocaleUtils.getTimestampFormat6();

                genericResolver.iterateAllSortedByName(Job.class, job -> {
                    // Only backup jobs count toward protection. Jobs of every other type leave
                    // rows untouched.
                    if (job.getType() != Job.TYPE.BACKUP)
                        return;

                    final List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        String sourceFs = jo.getSourceVid();
                        String[] fsInfo = fsVidToInfo.get(sourceFs);
                        // Job objects whose source is not a known file share are ignored.
                        if (fsInfo == null)
                            continue;
                        // Each helper receives the slot's current value, which starts as '-', and
                        // the result is written back into the same array. After the walk, the map
                        // values therefore hold the accumulated job and savepoint text.
                        fsInfo[INDEX_JOB_NAME] = addJobName(fsInfo[INDEX_JOB_NAME], job.getName());
                        fsInfo[INDEX_JOB_NAME + 1] = addSavepointName(fsInfo[INDEX_JOB_NAME + 1],
                                jo.getTargetVid(), timestampFormat6);
                    }
                });

                // The protected table header is the output-type header plus job and savepoint
                // columns, matching the four-slot rows.
                final ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(
                        ArrayUtils.addAll(getHeader(outputType),
                                Lang.get("service.reporting.pc.job"), Lang.get("service.reporting.pc.savepoint")),
                        new ArrayList<>(50));

                final ProtectionInfoDto unprotectedItemInfo =
                        new ProtectionInfoDto(getHeader(outputType), new ArrayList<>(50));

                for (String[] vmInfo : fsVidToInfo.values()) {
                    // A row whose job slot still equals '-' goes to the unprotected table.
                    // Example: share A used by job "Daily" keeps its full row [name, path, job,
                    // savepoint]. Share B, matched by no backup job object, is cut to [name, path]
                    // by subarray(0, 2).
                    final ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME]) ? unprotectedItemInfo :
                            protectedItemInfo;
                    targetItem.getRows().add(targetItem == unprotectedItemInfo ? ArrayUtils.subarray(vmInfo, 0, INDEX_JOB_NAME) : vmInfo);
                }

                response.setEnabled(true)
                        .setTitleSuffix(Lang.get("nas.service.reporting.pc.suffix"))
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(6);
                responses.add(response);
            }
            return responses;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
                                              String vid,
                                              String jobName,
                                              String error,
                                              DateTime started,
                                              boolean escapeHtml) {
        // The map must already hold a response for the NAS type. Calls for several failed shares
        // all add to this one shared response.
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.NAS);
        // The header and title suffix are set only when the response has no protected table yet.
        // Later calls just append rows to it.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            final ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(),
                    new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("nas.service.reporting.failed.pc.suffix"));
        }
        // The vid is split into a pair, and its second element is used as the file share id for
        // lookup.
        final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        final NasFileShare fileShare = genericResolver.get(NasFileShare.class, pair.getTwo());
        final String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat1());
        // The error text is split into a pair that fills the last two columns.
        final Pair<String, String> errorMessage = extractError(error);
        // The seven values follow the column order of getFailedMachineReportHeader: share name,
        // connection type, discovery item path, job, start date, then the two error parts.
        final String[] fsInfo = new String[]{
                fileShare.getName(),
                fileShare.getConnectionType().toString(),
                fileShare.getDiscoveryItem().getPath(),
                jobName,
                startedDate,
                errorMessage.getOne(),
                errorMessage.getTwo()
        };
        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(fsInfo);
    }

    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * Header of the failed-backup table. Its seven columns line up with the rows built in
     * collectFailedProtectedMachine.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[]{
                Lang.get("nas.service.reporting.failed.pc.fs"),
                Lang.get("nas.service.reporting.failed.pc.type"),
                Lang.get("nas.service.reporting.failed.pc.path"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")
        };
    }

    private String[] toVmInfo(ReportingConstants.OUTPUT_TYPE outputType, NasFileShare item) {
        if (ReportingConstants.OUTPUT_TYPE.CSV == outputType) {
            return new String[]{item.getDiscoveryItem().getName(), item.getDiscoveryItem().getPath(), ""};
        }

        return new String[]{item.getName(), item.getDiscoveryItem().getPath(), "", ""};
    }

    /**
     * CSV output and all other output types label the same two columns, name and path, using
     * different message keys.
     */
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
        String[] header;
        switch (outputType) {
            case CSV:
                header = new String[]{Lang.get("nas.service.reporting.csv.pc.name"), Lang.get("nas.service.reporting.csv.pc.path")};
                break;
            default:
                header = new String[]{Lang.get("nas.service.reporting.pc.fs"), Lang.get("nas.service.reporting.pc.path")};
        }
        return header;
    }

}
