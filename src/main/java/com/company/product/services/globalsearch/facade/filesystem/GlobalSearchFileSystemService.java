/*
 * Runs tenant-scoped file searches over the file index savepoints and serves their paged results.
 * searchFiles starts a new search when the parameters differ from the tenant's current one: it
 * collects the savepoints and drives, queues a task and schedules an alive check. The task feeds
 * items back through addResults and increaseProcessedFileCount and ends through finishSearch. Each
 * search's GlobalSearchFileIndexingData is shared between polling threads, the task thread and the
 * alive checker, so its found items and progress are read and written under its own monitor.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchProgressResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.emulation.globalsearch.fileindexing.GlobalSearchFileIndexingTaskEmul;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.model.FileIndexingDiskVolumeInfo;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.SpringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Searches the file indexes of the backups, one search per tenant at a time. The search runs on a
 * task thread and the client polls its results; a search is stopped when a search with other
 * parameters starts, when it has found MAX_FOUND_ITEMS items, or when the client has not polled
 * for ALIVE_TIMEOUT_MS.
 */
@Service
public class GlobalSearchFileSystemService {

    /**
     * ENDED means all savepoints were searched, LIMIT_REACHED that MAX_FOUND_ITEMS were found,
     * REPLACED that a search with other parameters started, and ABANDONED that there was no poll
     * within ALIVE_TIMEOUT_MS.
     */
    public enum SEARCH_FINISH_REASON {
        ENDED,
        LIMIT_REACHED,
        REPLACED,
        ABANDONED
    }

    static final int MAX_FOUND_ITEMS = 1000;
    /**
     * Sixty seconds without a call to searchFiles or getSearchProgress, measured by the alive
     * check every ten seconds.
     */
    static final long ALIVE_TIMEOUT_MS = 60 * 1000;
    private static final long ALIVE_CHECK_PERIOD_MS = 10 * 1000;

    /**
     * One static daemon thread runs the alive checks of every search of every tenant and does not
     * keep the JVM alive.
     */
    private static final ScheduledExecutorService ALIVE_CHECKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "file-search-alive-check");
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private FileIndexingService fileIndexingService;
    @Autowired
    private Environment environment;

    /**
     * The running or last search of each tenant.
     */
    private final Map<String, GlobalSearchFileIndexingData> searches = new ConcurrentHashMap<>();

    /**
     * Starts the search when none with the same parameters is known, and returns the found items
     * of the requested page with the progress.
     */
    @Transactional(readOnly = true)
    public FileIndexingSearchResponse searchFiles(FileIndexingSearchRequest request) throws GlobalSearchServiceException {
        try {
            String tid = MultitenancyInfoService.getTenantIdentifier();
            GlobalSearchFileIndexingData data = searches.get(tid);
            // The same parameters continue the running or finished search and page its results.
            // Different ones start afresh, so a change to the search text, time offset, date range
            // or backup id list restarts.
            if (data == null || !data.getSearchParamDto().equalsSearchParameters(request.getSearchText(), request.getClientTimeOffsetToUtc(),
                    request.getFromDate(), request.getToDate(), request.getBackupObjectIds())) {
                data = startSearch(tid, request);
            }
            List<FileSystemInfoItemDto> items;
            // Locked against the task thread, which adds items while the page is copied.
            synchronized (data) {
                // Each poll counts as a sign of life for the alive check.
                data.setUpdateTime(System.currentTimeMillis());
                // A count of zero or less returns every item from start, and a negative start
                // counts as 0. Example: 250 found, start 200 and count 100 give the last 50.
                int count = request.getCount() > 0 ? request.getCount() : data.getFoundItems().size();
                items = data.getFoundItems().stream().skip(Math.max(0, request.getStart())).limit(count).collect(Collectors.toList());
            }
            return new FileIndexingSearchResponse().setItems(items).setTotal(data.getFoundItems().size()).setProgress(toProgress(data));
        } catch (Throwable t) {
            // Any failure, including a non-numeric backup id, comes back as
            // GlobalSearchServiceException.
            throw new GlobalSearchServiceException(t);
        }
    }

    public FileIndexingSearchProgressResponse getSearchProgress() {
        GlobalSearchFileIndexingData data = searches.get(MultitenancyInfoService.getTenantIdentifier());
        // When the tenant has no search, or its search was removed as abandoned, only finished is
        // reported.
        if (data == null) {
            return new FileIndexingSearchProgressResponse().setFinished(true);
        }
        data.setUpdateTime(System.currentTimeMillis());
        return toProgress(data);
    }

    @Transactional(readOnly = true)
    public FileSystemInfoDetailDto getDetailById(Long fileIndexingSavepointId) throws GlobalSearchServiceException {
        // An unknown id becomes a localized not-found error rather than a null detail.
        FileIndexingSavepoint savepoint = gr.get(FileIndexingSavepoint.class, fileIndexingSavepointId);
        if (savepoint == null) {
            throw new GlobalSearchServiceException(Lang.get("services.globalsearch.file.index.not.found", fileIndexingSavepointId));
        }
        return new FileSystemInfoDetailDto().setFileIndexingSavepointId(savepoint.getId())
                .setCreated(savepoint.getCreated())
                .setJobId(savepoint.getJobId())
                .setJobName(savepoint.getJobName())
                .setSavepointVid(InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, savepoint.getSavepointId()))
                .setBackupObjectUuid(savepoint.getBackupObjectUuid())
                .setBackupRepositoryUuid(savepoint.getBackupRepositoryUuid())
                .setSize(savepoint.getSize());
    }

    /**
     * Adds a found item to the search started at timeSearchStart. Null tells the task to stop:
     * that search is no longer the tenant's current one, or it has found enough.
     */
    public Integer addResults(long timeSearchStart, FileSystemInfoItemDto item, GlobalSearchFileIndexingData data) {
        // Searches are told apart by their start time in milliseconds. A replaced search's entry
        // has been overwritten, so its late task finds nothing and gets null.
        GlobalSearchFileIndexingData current = getCurrent(timeSearchStart);
        if (current == null) {
            return null;
        }
        int found;
        // The item is added and counted under the search's lock, so pages and progress see a
        // consistent list.
        synchronized (current) {
            current.getFoundItems().add(item);
            found = current.getFoundItems().size();
        }
        // The item that reaches the limit is kept: the 1000th item is stored, the search finishes
        // as LIMIT_REACHED, and null makes the task stop.
        if (found >= MAX_FOUND_ITEMS) {
            finish(current, SEARCH_FINISH_REASON.LIMIT_REACHED);
            return null;
        }
        return found;
    }

    /**
     * Counts one more searched file index. The tenant's current search is counted when the given
     * data is not a search of this service.
     */
    public void increaseProcessedFileCount(GlobalSearchFileIndexingData data) {
        // A data object still held in the map is counted itself; otherwise the tenant's current
        // search is looked up for the calling thread.
        GlobalSearchFileIndexingData current = searches.containsValue(data) ? data : searches.get(MultitenancyInfoService.getTenantIdentifier());
        if (current != null) {
            synchronized (current) {
                // Clamped at the total, so progress never shows more processed files than there
                // are savepoints.
                current.setSearchProgressFilesProcessed(Math.min(current.getSearchProgressFilesProcessed() + 1, current.getSearchProgressFilesTotal()));
            }
        }
    }

    /**
     * Finishes whatever search is current for the calling thread's tenant; does nothing when there
     * is none.
     */
    public void finishSearch(SEARCH_FINISH_REASON reason) {
        GlobalSearchFileIndexingData current = searches.get(MultitenancyInfoService.getTenantIdentifier());
        if (current != null) {
            finish(current, reason);
        }
    }

    private GlobalSearchFileIndexingData startSearch(String tid, FileIndexingSearchRequest request) throws Exception {
        // The old search's task and alive check are stopped first; its map entry is only
        // overwritten by the put below.
        GlobalSearchFileIndexingData previous = searches.get(tid);
        if (previous != null) {
            finish(previous, SEARCH_FINISH_REASON.REPLACED);
        }
        // Identifies the search in addResults and also serves as its start and first update time.
        long timeStart = System.currentTimeMillis();
        FileIndexingSearchParamDto param = new FileIndexingSearchParamDto().setTimeStartSearch(timeStart)
                .setSearchText(request.getSearchText() == null ? "" : request.getSearchText())
                .setBaseFromDate(request.getFromDate()).setBaseToDate(request.getToDate())
                .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                .setBackupObjectIds(request.getBackupObjectIds());
        param.calculateClientZoneTimeRange();
        GlobalSearchFileIndexingData data = new GlobalSearchFileIndexingData().setTimeStartSearch(timeStart).setUpdateTime(timeStart)
                .setSearchParamDto(param);

        GlobalSearchFileIndexingTask task;
        // Under the emulator profile the search is run by GlobalSearchFileIndexingTaskEmul, given
        // the start time and text, and no savepoints are collected.
        if (environment.acceptsProfiles(Profiles.of(SpringUtils.PROFILE_EMULATOR))) {
            task = new GlobalSearchFileIndexingTaskEmul(this, alerter, timeStart, param.getSearchText());
        } else {
            List<FileIndexingSavepointDto> savepoints = collectSavepoints(param);
            // The progress total is the number of savepoints, one per index archive.
            data.setSearchProgressFilesTotal(savepoints.size());
            task = new GlobalSearchFileIndexingTaskImpl(this, alerter, data, fileIndexingService.getFileIndexingFolder(), savepoints,
                    collectDrives(savepoints));
        }
        data.setSearchProgressFilesProcessed(0).setTask(task);
        // Checks every ten seconds after a first delay of ten seconds; a search last polled more
        // than sixty seconds ago is finished as ABANDONED, which also cancels this job. Example:
        // with the last poll at 0 s, the check at 60 s sees exactly 60000 ms and keeps the search,
        // and the check at 70 s finishes it.
        data.setCheckAliveJob(ALIVE_CHECKER.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() - data.getUpdateTime() > ALIVE_TIMEOUT_MS) {
                finish(data, SEARCH_FINISH_REASON.ABANDONED);
            }
        }, ALIVE_CHECK_PERIOD_MS, ALIVE_CHECK_PERIOD_MS, TimeUnit.MILLISECONDS));
        // Stored before the task is queued, so the task's first addResults finds this search by
        // its start time.
        searches.put(tid, data);
        // Runs as the tenant's system account, with a task name built from the search text.
        taskExecutorService.queue(Lang.get("services.globalsearch.file.search.task", param.getSearchText()),
                BasicAccountInfo.createSystem(tid), factory -> task.run());
        return data;
    }

    /**
     * The file indexes made within the date range, of the given backups (all when none is given),
     * newest first.
     */
    private List<FileIndexingSavepointDto> collectSavepoints(FileIndexingSearchParamDto param) {
        // Null means no backup filter. Ids that find no backup object are dropped, so a list of
        // only unknown ids matches no savepoint at all; a non-numeric id makes Long.valueOf throw.
        Set<String> backupObjectUuids = null;
        if (param.getBackupObjectIds() != null && !param.getBackupObjectIds().isEmpty()) {
            backupObjectUuids = new HashSet<>();
            for (String id : param.getBackupObjectIds()) {
                BackupObject bo = gr.get(BackupObject.class, Long.valueOf(id));
                if (bo != null) {
                    backupObjectUuids.add(bo.getUuid());
                }
            }
        }
        DateTime from = param.getFromDate();
        DateTime to = param.getToDate();
        List<FileIndexingSavepointDto> result = new ArrayList<>();
        for (FileIndexingSavepoint savepoint : gr.getAll(FileIndexingSavepoint.class)) {
            // Both date bounds are inclusive, and a null bound is open.
            if ((backupObjectUuids == null || backupObjectUuids.contains(savepoint.getBackupObjectUuid()))
                    && (from == null || !savepoint.getCreated().isBefore(from)) && (to == null || !savepoint.getCreated().isAfter(to))) {
                result.add(new FileIndexingSavepointDto().setFileIndexingSavepointId(savepoint.getId())
                        .setFileIndexingSavepointCreated(savepoint.getCreated().getMillis())
                        .setIndexUuid(savepoint.getUuid())
                        .setSavepointId(savepoint.getSavepointId())
                        .setBackupObjectUuid(savepoint.getBackupObjectUuid())
                        .setBackupRepositoryUuid(savepoint.getBackupRepositoryUuid()));
            }
        }
        // Newest first, so the task searches recent indexes before older ones.
        result.sort((a, b) -> Long.compare(b.getFileIndexingSavepointCreated(), a.getFileIndexingSavepointCreated()));
        return result;
    }

    private Map<Long, List<FileIndexingDriveInfoDto>> collectDrives(List<FileIndexingSavepointDto> savepoints) {
        // Only volumes of the selected savepoints are kept, grouped by savepoint id for the task's
        // per-disk lookup.
        Set<Long> ids = savepoints.stream().map(FileIndexingSavepointDto::getFileIndexingSavepointId).collect(Collectors.toSet());
        Map<Long, List<FileIndexingDriveInfoDto>> drives = new HashMap<>();
        for (FileIndexingDiskVolumeInfo volume : gr.getAll(FileIndexingDiskVolumeInfo.class)) {
            Long savepointId = volume.getFileIndexingSavepoint().getId();
            if (ids.contains(savepointId)) {
                drives.computeIfAbsent(savepointId, k -> new ArrayList<>()).add(new FileIndexingDriveInfoDto().setDiskId(volume.getId())
                        .setDiskUuid(volume.getUuid()).setDriveLabel(volume.getDriveLabel())
                        .setDriveLetter(volume.getDriveLetter()).setDriveUuid(volume.getDriveUuid()));
            }
        }
        return drives;
    }

    /**
     * Scans every tenant's search linearly for one with this start time.
     */
    private GlobalSearchFileIndexingData getCurrent(long timeSearchStart) {
        for (GlobalSearchFileIndexingData data : searches.values()) {
            if (data.getTimeStartSearch() == timeSearchStart) {
                return data;
            }
        }
        return null;
    }

    /**
     * Stops the task, cancels the alive check without interrupting a check in progress, then marks
     * an ENDED search fully processed. Only ABANDONED removes the entry, so a search that ended or
     * hit the limit can still be paged.
     */
    private void finish(GlobalSearchFileIndexingData data, SEARCH_FINISH_REASON reason) {
        if (data.getTask() != null) {
            data.getTask().stop();
        }
        if (data.getCheckAliveJob() != null) {
            data.getCheckAliveJob().cancel(false);
        }
        synchronized (data) {
            if (reason == SEARCH_FINISH_REASON.ENDED) {
                data.setSearchProgressFilesProcessed(data.getSearchProgressFilesTotal());
            }
        }
        if (reason == SEARCH_FINISH_REASON.ABANDONED) {
            // Removes the tenant's entry only while it still holds this data.
            searches.values().remove(data);
        }
        alerter.l7info("services.globalsearch.file.search.finished", data.getSearchParamDto().getSearchText(), reason);
    }

    private FileIndexingSearchProgressResponse toProgress(GlobalSearchFileIndexingData data) {
        // Finished when there is no task, the task was stopped, or every savepoint was processed;
        // with an empty savepoint list, 0 >= 0 makes a new search finished at once.
        synchronized (data) {
            boolean finished = data.getTask() == null || data.getTask().isStopped
                    || data.getSearchProgressFilesProcessed() >= data.getSearchProgressFilesTotal();
            return new FileIndexingSearchProgressResponse().setFilesTotal(data.getSearchProgressFilesTotal())
                    .setFilesProcessed(data.getSearchProgressFilesProcessed())
                    .setFoundCount(data.getFoundItems().size())
                    .setFinished(finished);
        }
    }
}
