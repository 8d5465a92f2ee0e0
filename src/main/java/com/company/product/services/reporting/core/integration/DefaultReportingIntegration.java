/*
 * Builds the report header for a backup storage target. The summary fetched from JobSummaryService
 * decides whether tape or backup repository details go into a ReportJobGeneralInfoDto as an icon,
 * an icon position and a map of localized label keys to display values. Repository summaries are
 * split further by repository type: four cloud types get fixed property sets, and all others get
 * free, used and saving-space text plus a status line read from the inventory object. The
 * protection coverage and icon-name hooks are stubs that report nothing.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageType;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportJobGeneralInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so the two fields below are injected after construction and are
 * null in an instance created with new.
 */
@Component
public class DefaultReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private JobSummaryService jobSummaryService;

    @Autowired
    private GenericResolver gr;

    /**
     * Looks up the summary by the storage vid alone, passing null for the other two arguments. A
     * TapeTargetStorageSummaryDto is handled as tape, and any other result is cast to
     * BackupRepositorySummaryDto, so an unexpected type fails with ClassCastException. The storage
     * type label goes on the outer DTO, while the icon and properties go into the nested general
     * info DTO. A JobSummaryServiceException is wrapped in ReportingServiceException.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException {
        ReportStorageInfoDto reportStoragesInfoDto = new ReportStorageInfoDto();

        // Uuid and name come straight from the request before the summary lookup, so both storage
        // kinds set them the same way.
        ReportJobGeneralInfoDto reportJobGeneralInfoDto = new ReportJobGeneralInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName());
        try {
            Object summaryInfo = jobSummaryService.getSummaryInfo(null, storageInfo.getVid(), null);

            if (summaryInfo instanceof TapeTargetStorageSummaryDto) {
                addTapeStorageInfo(reportJobGeneralInfoDto, (TapeTargetStorageSummaryDto) summaryInfo);
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.tape"));
            } else {
                addBackupRepositoryStorageInfo(storageInfo, reportJobGeneralInfoDto, (BackupRepositorySummaryDto) summaryInfo);
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.repo"));
            }

            return reportStoragesInfoDto.setReportJobGeneralInfoDto(reportJobGeneralInfoDto);
        } catch (JobSummaryServiceException e) {
            throw new ReportingServiceException(e);
        }

    }

    /**
     * Fills in tape details: a type label, which is empty text when the target is neither a tape
     * device nor a media pool, the cartridge count and, for a device only, its location. The icon
     * comes from the target type, mapped by name onto CommonConstants.TARGET_TAPE_STORAGE;
     * EnumUtils.getEnum yields null when no constant has that name. Tape icons always sit at
     * position 0.
     */
    private void addTapeStorageInfo(ReportJobGeneralInfoDto reportJobGeneralInfoDto, TapeTargetStorageSummaryDto summaryInfo) {
        final com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageType.TYPE targetStorageType = summaryInfo.getType();

        Map<Object, Object> properties = CollectionUtils.lmap();
        String type = targetStorageType.isTapeDevice() ? Lang.get("service.reporting.tape.tape_device") :
                targetStorageType.isTapeMediaPool() ? Lang.get("service.reporting.tape.tape_mediapool") : "";

        properties.put("service.reporting.tape.type", type);
        properties.put("service.reporting.tape", summaryInfo.getTapeCartridgeCount());

        String icon = "";
        if (targetStorageType.isTapeDevice()) {
            // The cast relies on the isTapeDevice check just above.
            String location = ((TapeDeviceStorageSummaryDto) summaryInfo).getLocation();
            properties.put("service.reporting.tape.location", location);

            // Device icons also depend on the physical device type, so the device is loaded from
            // inventory by vid and its type is converted to TapeConstants.DEVICE_TYPE.
            TapeDevice tapeDevice = (TapeDevice) InventoryUtils.get(gr, summaryInfo.getVid());
            icon = RenderingUtils.getTapeTargetStorageIconPath(
                    RenderingUtils.ICON_SIZE.SZ_24, EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()),
                    DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, tapeDevice.getType()));

        } else {
            // Media pools have no device, so null is passed for the device type.
            icon = RenderingUtils.getTapeTargetStorageIconPath(
                    RenderingUtils.ICON_SIZE.SZ_24, EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()), null);
        }
        reportJobGeneralInfoDto.setIcon(icon).setIconPos(0).setProperties(properties);
    }

    /**
     * Dispatches on the repository type name; BackupRepository.TYPE.valueOf throws
     * IllegalArgumentException for a name with no matching constant. Backblaze, Azure Blob,
     * S3-compatible and Amazon S3 each get their own property set, and every other type gets the
     * generic free/used/savings/status set. Icon and position come from getStorageIconAndPosition
     * whatever the type.
     */
    private void addBackupRepositoryStorageInfo(
            StorageInfoDto storageInfo,
            ReportJobGeneralInfoDto reportJobGeneralInfoDto,
            BackupRepositorySummaryDto summaryInfo) {
        Map<Object, Object> properties;

        final BackupRepository.TYPE type = BackupRepository.TYPE.valueOf(summaryInfo.getType());
        if (BackupRepository.TYPE.BACKBLAZE == type) {
            properties = createBackblazeProperties(storageInfo, summaryInfo);
        } else if (BackupRepository.TYPE.AZURE_BLOB == type) {
            properties = createAzureBlobProperties(summaryInfo);
        } else if (BackupRepository.TYPE.S3_COMPATIBLE == type) {
            properties = createS3CompatibleProperties(storageInfo, summaryInfo);
        } else if (BackupRepository.TYPE.AMAZON_S3 == type) {
            properties = createAwsProperties(storageInfo, summaryInfo);
        } else {
            properties = createBackupRepositoryProperties(storageInfo, summaryInfo);
        }

        ImmutablePair<String, Integer> iconInfo = getStorageIconAndPosition(storageInfo);

        reportJobGeneralInfoDto
                .setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo()).setProperties(properties);
    }

    /**
     * Builds the generic repository properties. The free-space line shows free bytes, free as a
     * percentage of the summary size, and the size taken from the request's StorageInfoDto, so two
     * sources feed one line. The used-space line shows consumed bytes and allocated minus
     * consumed; for example, allocated 500 GB and consumed 300 GB give 300 GB and 200 GB.
     */
    private Map<Object, Object> createBackupRepositoryProperties(
            StorageInfoDto storageInfo,
            BackupRepositorySummaryDto repositorySummaryDto) {
        final BackupRepository.TYPE type = BackupRepository.TYPE.valueOf(repositorySummaryDto.getType());

        String freeSpace = Lang.get("service.reporting.storage.free.info",
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getFree()),
                com.company.product.utils.RenderingUtils.percentToStr(
                        repositorySummaryDto.getFree().longValue(),
                        repositorySummaryDto.getSize().longValue()),
                com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(storageInfo.getSize())));
        String usedSpace = Lang.get("service.reporting.storage.used.info",
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getAllocated() -
                        repositorySummaryDto.getConsumed()));
        String savingSpace = getStorageSavingsString(
                repositorySummaryDto.getConsumed(),
                repositorySummaryDto.getCompression(),
                repositorySummaryDto.getCompressionRatio(),
                repositorySummaryDto.getDeduplication(),
                repositorySummaryDto.getDeduplicationRatio());
        // The status reloads the repository from inventory by vid instead of reading the summary.
        String status = getBackupRepositoryTextStatus(storageInfo.getVid());

        Map<Object, Object> properties = CollectionUtils.lmap(
                "service.reporting.storage.status", status,
                "service.reporting.storage.free", freeSpace,
                "service.reporting.storage.used", usedSpace
        );
        // The savings text is computed above in every case but is shown only when the data storage
        // type is not SaaS repository.
        if (isSupportSavingSpace(repositorySummaryDto.getDataStorageType())) {
            properties.put("service.reporting.storage.saving.space", savingSpace);
        }

        // Bucket is added only for types that isS3Compatible accepts.
        if (BackupRepository.TYPE.isS3Compatible(type)) {
            properties.put("service.reporting.storage.bucket", repositorySummaryDto.getBucket());
        }
        return properties;
    }

    /**
     * The cloud builders share the same used-space text but use fixed English type labels instead
     * of Lang keys. Backblaze uses the storage's own name as the account.
     */
    private Map<Object, Object> createBackblazeProperties(StorageInfoDto storageInfo, BackupRepositorySummaryDto repositorySummaryDto) {
        String usedSpace = Lang.get("service.reporting.storage.used.info",
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                com.company.product.utils.RenderingUtils.prettyBytes(
                        repositorySummaryDto.getAllocated() -
                                repositorySummaryDto.getConsumed())
        );

        return CollectionUtils.lmap(
                "service.reporting.storage.type", "Backblaze storage",
                "service.reporting.storage.account", storageInfo.getName(),
                "service.reporting.storage.bucket", repositorySummaryDto.getBucket(),
                "service.reporting.storage.used", usedSpace
        );
    }

    /**
     * Azure reports the account and container from the summary in place of a bucket.
     */
    private Map<Object, Object> createAzureBlobProperties(BackupRepositorySummaryDto repositorySummaryDto) {
        String usedSpace = Lang.get("service.reporting.storage.used.info",
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                com.company.product.utils.RenderingUtils.prettyBytes(
                        repositorySummaryDto.getAllocated() -
                                repositorySummaryDto.getConsumed()));

        return CollectionUtils.lmap(
                "service.reporting.storage.type", "Microsoft Azure Blob Storage",
                "service.reporting.storage.account", repositorySummaryDto.getStorageAccount(),
                "service.reporting.storage.container", repositorySummaryDto.getStorageContainer(),
                "service.reporting.storage.used", usedSpace
        );
    }

    /**
     * Same layout as Backblaze, differing only in the type label.
     */
    private Map<Object, Object> createS3CompatibleProperties(
            StorageInfoDto storageInfo, BackupRepositorySummaryDto repositorySummaryDto) {
        String usedSpace = Lang.get("service.reporting.storage.used.info",
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                com.company.product.utils.RenderingUtils.prettyBytes(
                        repositorySummaryDto.getAllocated() -
                                repositorySummaryDto.getConsumed()));

        return CollectionUtils.lmap(
                "service.reporting.storage.type", "Generic S3 storage",
                "service.reporting.storage.account", storageInfo.getName(),
                "service.reporting.storage.bucket", repositorySummaryDto.getBucket(),
                "service.reporting.storage.used", usedSpace
        );
    }

    /**
     * AWS properties use keys with an aws prefix. The region is read from the inventory
     * repository's bucket, so the repository, its bucket and the region must all be present.
     */
    private Map<Object, Object> createAwsProperties(
            StorageInfoDto storageInfo, BackupRepositorySummaryDto repositorySummaryDto) {
        String usedSpace = Lang.get("service.reporting.storage.used.info",
                com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                com.company.product.utils.RenderingUtils.prettyBytes(
                        repositorySummaryDto.getAllocated() -
                                repositorySummaryDto.getConsumed()));
        BackupRepository br = getBackupRepository(storageInfo.getVid());
        String region = br.getBucket().getRegion().getName();
        return CollectionUtils.lmap(
                "aws.service.reporting.storage", storageInfo.getName(),
                "service.reporting.storage.type", "AWS storage",
                "service.reporting.storage.used", usedSpace,
                "aws.service.reporting.pc.region", region,
                "aws.service.reporting.storage.bucket", repositorySummaryDto.getBucket()
        );
    }

    /**
     * Inventory lookup by vid; the cast fails with ClassCastException if the vid resolves to
     * another kind of object.
     */
    protected BackupRepository getBackupRepository(String vid) {
        return (BackupRepository) InventoryUtils.get(gr, vid);
    }

    /**
     * Passes getIconNameFor as the icon-name callback, which returns null in this class.
     */
    protected ImmutablePair<String, Integer> getStorageIconAndPosition(StorageInfoDto storageInfo) {
        return RenderingUtils.getStorageIconAndPos(
                RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor);
    }

    /**
     * Compares case-insensitively against the name of the SaaS repository constant; any other
     * value allows the savings text.
     */
    private boolean isSupportSavingSpace(String dataStorageType) {
        return !dataStorageType.equalsIgnoreCase(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.toString());
    }

    /**
     * Ignores the output type and always returns one response marked disabled, so callers get a
     * non-empty list that reports no coverage.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException {
        List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        responses.add(new CollectProtectionCoverageInfoResponse().setEnabled(false));
        return responses;
    }

    /**
     * Does nothing; the map passed in is left unchanged.
     */
    @Override
    public void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid, String jobName, String error, DateTime started, boolean escapeHtml) {
    }

    /**
     * Supplies no icon name; getStorageIconAndPosition passes this method in as its callback.
     */
    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * Checks run in order. Disabled compression with deduplication off wins even when nothing has
     * been consumed yet. After that, a null consumed value means no data yet and zero means no
     * data. Only a nonzero consumed value reaches the ratio calculation. The zero check unboxes
     * consumed, which works because null was ruled out first.
     */
    private String getStorageSavingsString(Long consumed, ApiConstants.COMPRESSION compression, int compressionRatio, boolean deduplication, int deduplicationRatio) {

        String result;
        if (compression.equals(ApiConstants.COMPRESSION.DISABLED) && !deduplication) {
            result = Lang.get("service.reporting.storage.saving.space.DISABLED");
        } else if (null == consumed) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA_YET");
        } else if (0 == consumed) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA");
        } else {
            result = getStorageSavingInfo(consumed, compressionRatio, deduplicationRatio);
        }
        return result;
    }

    /**
     * Turns the two ratios into a saving percentage and a byte saving. Each ratio is
     * integer-divided by 100 before it becomes a double, so 5050 becomes 50. Example: compression
     * 5000 and deduplication 2500 give 50 and 100 - 25 = 75. With both active, the combined figure
     * is 50/100 * 75/100 * 100 = 37.5. Consumed 1000 bytes then gives eos = 100000 / 37.5 ≈
     * 2666.7, a saving of 62.5% and 1667 bytes.
     */
    private String getStorageSavingInfo(Long consumed, int compressionRatio, int deduplicationRatio) {
        // This default is returned when neither ratio has an effect.
        String result = Lang.get("service.reporting.storage.saving.space.NO_DATA");

        // 0 and 10000 both mean the ratio has no effect
        boolean doNotUseCompression = compressionRatio == 0 || compressionRatio == 10000;
        boolean doNotUseDeduplication = deduplicationRatio == 0 || deduplicationRatio == 10000;

        if (doNotUseCompression && doNotUseDeduplication) {
            return result;
        }

        double cr = compressionRatio / 100;
        double idr = 100 - (deduplicationRatio / 100);
        // When only one ratio applies, its own figure is used alone; for example, deduplication
        // 2500 by itself gives 75.
        double dsrr = doNotUseCompression ?
                idr
                :
                (doNotUseDeduplication ? cr : cr / 100 * (idr / 100) * 100);
        double eos = ((long) consumed * 100) / dsrr;
        // This is a fraction, such as 0.625, that percentToStr receives, not a whole-number
        // percentage.
        double savingPercent = (100 - dsrr) / 100;
        Long savingSpace = Math.round((eos - (long) consumed));

        result = Lang.get("service.reporting.storage.saving.space.info",
                com.company.product.utils.RenderingUtils.percentToStr(savingPercent),
                com.company.product.utils.RenderingUtils.prettyBytes(savingSpace));

        return result;
    }

    /**
     * Returns n/a when the repository is missing or has no state info. Otherwise the checks run in
     * order: inaccessible, inconsistent, detached, then backup count. A missing count is treated
     * as 0, and both the no-backups and backups-exist texts include the repository's free space.
     */
    private String getBackupRepositoryTextStatus(String vid) {
        String result;
        BackupRepository br = (BackupRepository) InventoryUtils.get(gr, vid);
        if (br == null) return Lang.get("common.na");

        StateInfo stateInfo = br.getStateInfo();
        BackupRepositoryStats backupRepositoryStats = br.getStats();
        long backupCount = null != backupRepositoryStats.getBackupCount() ? backupRepositoryStats.getBackupCount() : 0;
        if (null == stateInfo) {
            return Lang.get("common.na");
        }
        if (stateInfo.getState().isInaccessible()) {
            result = Lang.get("service.reporting.storage.backup.repo.inaccessible");
        } else if (!stateInfo.getConsistent()) {
            result = Lang.get("service.reporting.storage.backup.repo.inconsistent");
        } else if (!stateInfo.getAttached()) {
            result = Lang.get("service.reporting.storage.backup.repo.detached");
        } else if (0 == backupCount) {
            result = Lang.get("service.reporting.storage.backup.repo.no.backup", com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(br.getFreeSpace())));
        } else if (backupCount > 0) {
            result = Lang.get("service.reporting.storage.backup.repo.backup.exist", backupCount, com.company.product.utils.RenderingUtils.prettyBytes(Long.valueOf(br.getFreeSpace())));
        } else {
            // Reached only for a negative backup count, since zero and positive counts are handled
            // above. Any status outside the self-healing, space-reclaim and verify pairs throws
            // FeatureNotSupportedException.
            switch (stateInfo.getStatus()) {
                case SELF_HEALING:
                case STOPPING_SELF_HEALING:
                    result = Lang.get("service.reporting.storage.backup.repo.self.healing");
                    break;
                case SPACE_RECLAIM:
                case STOPPING_SPACE_RECLAIM:
                    result = Lang.get("service.reporting.storage.backup.repo.reclaim.space");
                    break;
                case VERIFY_BACKUPS:
                case STOPPING_VERIFY_BACKUPS:
                    result = Lang.get("service.reporting.storage.backup.repo.verify.backup");
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        return result;
    }
}
