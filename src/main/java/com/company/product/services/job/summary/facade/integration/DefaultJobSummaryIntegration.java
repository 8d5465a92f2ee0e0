/*
 * Fallback integration that serves only resource summaries. getSummaryInfo parses a resource vid
 * into a type name and an id, then builds a DTO for a backup repository, a tape library or
 * standalone drive, a tape media pool, or a transporter host. The job-level operations collect and
 * collectJobObjectInfo throw FeatureNotSupportedException. Tape summaries use the injected
 * cartridge service for their cartridge counts; all other values come from the resolved entity.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeMediaPoolStorageSummaryDto;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultJobSummaryIntegration extends AbstractJobSummaryIntegration {
    /**
     * Injected through the constructor, unlike the base class's field-injected services.
     */
    private final TapeCartridgeService tapeCartridgeService;

    @Override
    public void collect(Job job, JobInfoDto dto, SummaryContext summaryContext) throws JobSummaryServiceException{
        throw new FeatureNotSupportedException();
    }

    /**
     * Only resourceVid selects the summary. Any Throwable, including an unknown type name or the
     * unsupported default branch, is wrapped in JobSummaryServiceException, and the read-only
     * transaction is not rolled back for any failure.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            Object dto;

            // valueOf throws when the vid's type part is not a TYPE constant name; for example, a
            // BACKUP_REPOSITORY vid reaches the repository builder.
            ResourceConstants.TYPE type = ResourceConstants.TYPE.valueOf(vidInfo.getOne());

            switch (type) {
                case BACKUP_REPOSITORY:
                    dto = createBackupRepositorySummary(vidInfo);
                    break;
                // Both tape device kinds share one builder.
                case TAPE_LIBRARY:
                case TAPE_STANDALONE_DRIVE:
                    dto = createTapeDeviceSummary(vidInfo);
                    break;
                case TAPE_MEDIA_POOL:
                    dto = createTapeMediaPoolSummary(vidInfo);
                    break;
                case TRANSPORTER:
                    dto = createTransporterHostSummary(vidInfo);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Optional parts are null-guarded: a repository without a transporter host gets a null
     * transporter name, and one without a container gets a null account and container.
     * getStateInfo, getDataStorageType and getType are dereferenced unguarded, so they must be
     * non-null.
     */
    private BackupRepositorySummaryDto createBackupRepositorySummary(Pair<String, Long> vidInfo) {
        BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, vidInfo);
        BackupRepositorySummaryDto dto = new BackupRepositorySummaryDto();
        TransporterHost transporterHost = br.getTransporterHost();
        dto.setAllocated(br.getAllocated())
                .setSize(br.getCapacity())
                .setFree(br.getFreeSpace())
                .setConsumed(br.getConsumedSpace())
                .setAttached(br.getStateInfo().getAttached())
                .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
                .setDeduplication(br.getDeduplication())
                .setCompressionRatio(br.getCompressionRatio())
                .setDeduplicationRatio(br.getDeduplicationRatio())
                .setTransporterName(transporterHost == null ? null : transporterHost.getName())
                .setPath(br.getPathDesired())
                .setDataStorageType(br.getDataStorageType().toString())
                .setType(br.getType().toString())
                .setBucket(br.getBucketName())
                .setStorageAccount(br.getContainer() != null ? br.getContainer().getDiscoveryItem().getStorageAccount() : null)
                .setStorageContainer(br.getContainer() != null ? br.getContainer().getName() : null);

        return dto;

    }

    public DefaultJobSummaryIntegration(TapeCartridgeService tapeCartridgeService) {
        this.tapeCartridgeService = tapeCartridgeService;
    }

    /**
     * Counting cartridges may throw TapeCartridgeServiceException, which getSummaryInfo wraps like
     * any other failure.
     */
    private TapeDeviceStorageSummaryDto createTapeDeviceSummary(Pair<String, Long> vidInfo) throws TapeCartridgeServiceException {
        TapeDevice device = (TapeDevice) InventoryUtils.get(gr, vidInfo);
        return new TapeDeviceStorageSummaryDto()
                .setVid(InventoryTypeService.toVid(device))
                .setLocation(device.getLocationName())
                .setTapeCartridgeCount(tapeCartridgeService.countCartridges(device));

    }

    private TapeMediaPoolStorageSummaryDto createTapeMediaPoolSummary(Pair<String, Long> vidInfo) throws TapeCartridgeServiceException {
        TapeMediaPool mediaPool = (TapeMediaPool) InventoryUtils.get(gr, vidInfo);

        return new TapeMediaPoolStorageSummaryDto()
                .setVid(InventoryTypeService.toVid(mediaPool))
                .setTapeCartridgeCount(tapeCartridgeService.countCartridges(mediaPool));

    }


}
