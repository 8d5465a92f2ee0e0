/*
 * Collects the storages and the source, target and proxy transporters that are seen over a series
 * of summary calls, next to fixed settings: group mode, the client time zone and one shared "now".
 * The account methods add to the sets, and the getters hand out the live sets and map themselves.
 * A repository-to-transporter map caches transporter lookups so that repeated repositories are
 * resolved once.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.utils.CommonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * SummaryContext is needed to track some state values between summary creation calls
 */
public class SummaryContext {
    /**
     * Matches the 0 that accountTransporter records for a null transporter id.
     */
    public static final long AUTO_TRANSPORTER_ID = 0L;

    private final boolean groupMode;
    private final DateTimeZone clientZone;

    private final Set<String> usedStorages;
    private final Set<Long> usedSourceTransporters;
    private final Set<Long> usedTargetTransporters;
    private final Set<Long> usedProxyTransporters;

    /**
     * Fixed at construction so every summary built with this context uses the same current time.
     */
    private final DateTime now;

    /**
     * Caches repository id to transporter id; filled lazily by
     * accountTransporterFromBackupRepository.
     */
    private Map<Long, Long> backupRepositoryIdToTransporterId;


    public SummaryContext(boolean groupMode, DateTimeZone clientZone, DateTime now) {
        this.groupMode = groupMode;
        this.clientZone = clientZone;
        this.now = now;
        this.usedSourceTransporters = new HashSet<>(2);
        this.usedTargetTransporters = new HashSet<>(2);
        this.usedProxyTransporters = new HashSet<>(0);
        this.usedStorages = new HashSet<>(2);
        this.backupRepositoryIdToTransporterId = new HashMap<>();
    }

    public void accountStorage(@N String vid) {
        // Null vids are ignored, and duplicates collapse in the set.
        if (vid == null) return;
        getUsedStorages().add(vid);
    }

    public void accountTransporter(@N Long id, boolean isSource) {
        Set<Long> targetSet = isSource ? getUsedSourceTransporters() : getUsedTargetTransporters();
        // A null id is counted as 0, the same value as AUTO_TRANSPORTER_ID.
        targetSet.add(id == null ? 0L : id);
    }

    public void accountTransporterFromBackupRepository(BackupRepository backupRepository, boolean isSource) {
        // A null from the map means a first lookup; a computed null is stored as null, so that
        // repository is looked up again on its next call.
        Long id = backupRepositoryIdToTransporterId.get(backupRepository.getId());
        if (id == null) {
            id = CommonUtils.getId(backupRepository.getTransporterHost());
            backupRepositoryIdToTransporterId.put(backupRepository.getId(), id);
        }
        accountTransporter(id, isSource);
    }

    public void accountProxyTransporter(Long id) {
        // The id is added as given, without the null-to-0 mapping used for source and target
        // transporters.
        usedProxyTransporters.add(id);
    }


    public boolean isGroupMode() {
        return groupMode;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public Set<String> getUsedStorages() {
        return usedStorages;
    }

    public Set<Long> getUsedSourceTransporters() {
        return usedSourceTransporters;
    }

    public Set<Long> getUsedTargetTransporters() {
        return usedTargetTransporters;
    }

    public Set<Long> getUsedProxyTransporters() {
        return usedProxyTransporters;
    }

    public DateTime getNow() {
        return now;
    }

    public Map<Long, Long> getBackupRepositoryIdToTransporterId() {
        return backupRepositoryIdToTransporterId;
    }
}
