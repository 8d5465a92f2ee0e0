/*
 * Builds protection coverage report data for Oracle RMAN databases. collectProtectionCoverageInfo
 * first makes one row per database, keyed by vid and seeded with the host and two placeholders. It
 * then walks all backup jobs and fills in job names and savepoints for the databases they cover.
 * Finally it splits the rows into protected and unprotected tables. collectFailedProtectedMachine
 * appends one row per failed job to the ORACLERMAN entry of a shared map. The class also supplies
 * an empty storage info object and the "db" icon name for database vids.
 */
package com.company.product.hypervisors.oraclerman.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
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
public class OracleRmanReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private GenericResolver gr;

    /**
     * Each row array holds the host at index 0, job names at index 1 and savepoints at index 2.
     */
    private static final int INDEX_JOB_NAME = 1;    // job name

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        // No storage details are reported; the DTO is returned empty.
        return new ReportStorageInfoDto();
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<CollectProtectionCoverageInfoResponse>();
            CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            // With no discovery items, the response is only marked disabled and is never added, so
            // the returned list is empty.
            if (gr.getInstanceCount(OracleRmanDiscoveryItem.class) == 0) {
                response.setEnabled(false);
            } else {
                // A LinkedHashMap keeps the name-sorted database order, and that order becomes the
                // row order.
                final Map<String, String[]> dbVidToInfo = new LinkedHashMap<String, String[]>(100);
                gr.iterateAllSortedByName(OracleRmanDatabase.class, object -> {
                    OracleRmanDatabase item = object;
                    String[] vmInfo = toVmInfo(item);
                    // Each entry starts as {host, "-", "-"}. These arrays are changed in place by
                    // the job pass below.
                    dbVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
                });

                final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
                gr.iterateAllSortedByName(Job.class, object -> {
                    Job job = object;
                    // Only backup jobs count as protection.
                    if (job.getType() != Job.TYPE.BACKUP) {
                        return;
                    }
                    List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        String sourceVm = jo.getSourceVid();
                        String[] vmInfo = dbVidToInfo.get(sourceVm);
                        // Job objects whose source is not a known Oracle database are skipped.
                        if (vmInfo == null) {
                            continue;
                        }

                        // Names accumulate across all backup jobs covering the same database,
                        // starting from the "-" placeholder.
                        vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME], job.getName());
                        // The savepoint column is updated from the object's target vid, rendered
                        // with the timestamp format 6 pattern.
                        vmInfo[2] = addSavepointName(vmInfo[2], jo.getTargetVid(), timestampFormat6);
                    }
                });

                // The protected header adds job and savepoint columns to match the three-value
                // rows. The unprotected table keeps only the base header.
                ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(getHeader(outputType), Lang.get("service.reporting.pc.job"), Lang.get("service.reporting.pc.savepoint")), new ArrayList<String[]>(50));
                ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType), new ArrayList<String[]>(50));
                // databases without any backup job still carry the "-" placeholder
                for (String[] vmInfo : dbVidToInfo.values()) {
                    ProtectionInfoDto targetItem = "-".equals(vmInfo[1]) ? unprotectedItemInfo : protectedItemInfo;
                    // Unprotected rows are cut to match their one-column header: {"host1", "-",
                    // "-"} becomes {"host1"}.
                    targetItem.getRows().add(targetItem == unprotectedItemInfo ? ArrayUtils.subarray(vmInfo, 0, INDEX_JOB_NAME) : vmInfo);
                }

                response.setEnabled(true)
                        .setTitleSuffix(Lang.get("oracle.rman.service.reporting.database.suffix"))
                        .setProtectedItemsInfo(protectedItemInfo)
                        .setUnprotectedItemsInfo(unprotectedItemInfo)
                        .setWeight(5);
                responses.add(response);
            }

            return responses;
        } catch (Throwable t) {
            // Any failure while collecting is rethrown as ReportingServiceException with the cause
            // attached.
            throw new ReportingServiceException(t);
        }
    }

    private String[] toVmInfo(OracleRmanDatabase item) {
        return new String[]{item.getDiscoveryItem().getHost(), "-", "-"};
    }

    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml) {
        // The map must already hold an ORACLERMAN entry, otherwise the next line throws
        // NullPointerException.
        CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.ORACLERMAN);
        // The first failed entry lazily creates the table with the six-column failed header. Later
        // calls only append rows.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedOracleRmanReportHeader(), new ArrayList<String[]>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("oracle.rman.service.reporting.database.suffix"));
        }

        // The second part of the decoded vid is used as the database id.
        Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        OracleRmanDatabase database = gr.get(OracleRmanDatabase.class, pair.getTwo());

        String[] vmInfo;
        String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        // In HTML mode the name, host and job name are escaped, and the error stays as one value,
        // giving five columns. Otherwise extractError splits the error into two values, giving six
        // columns.
        if (escapeHtml) {
            vmInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(database.getDatabaseName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(database.getDiscoveryItem().getHost()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
            };
        } else {
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[]{
                    database.getDatabaseName(),
                    database.getDiscoveryItem().getHost(),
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
        // Database vids get the "db" icon. Any other vid gets null.
        return InventoryTypeService.isDatabase(vid) ? "db" : null;
    }

    private String[] getFailedOracleRmanReportHeader() {
        return new String[]{
                Lang.get("service.reporting.failed.pc.protected.displayName"),
                Lang.get("oracle.rman.service.reporting.failed.host"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")};
    }

    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
        String[] header;
        // CSV output uses its own label key for the host column. Every other output type shares
        // the other key.
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
            header = new String[]{Lang.get("oracle.rman.service.reporting.csv.host")};
        } else {
            header = new String[]{Lang.get("oracle.rman.service.reporting.host")};
        }
        return header;
    }
}
