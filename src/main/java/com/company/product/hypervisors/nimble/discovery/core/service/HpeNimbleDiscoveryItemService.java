/*
 * Does the work on Nimble discovery items once they exist. Single, bulk and orphan refreshes all
 * end in refresh, which locks the item, steps its progress, checks the group's version, stores its
 * volumes and sets the state to OK. Bulk and orphan refreshes run synchronously item by item and
 * swallow errors, since refresh reports each failure through errorHandler before rethrowing it.
 * Removal goes through RemoveDiscoveryItemOperation, and the host info list is built from the
 * stored model and volume counts.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.exception.handler.DiscoveryItemRefreshErrorHandler;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.hypervisors.nimble.discovery.core.model.RefreshProgressStatus;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.hypervisors.nimble.discovery.core.operation.RemoveDiscoveryItemOperation;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Refreshes and removes Nimble discovery items. A refresh reads the group's model, version and
 * volumes through the REST API and keeps the stored volumes in step with them.
 */
@Service
public class HpeNimbleDiscoveryItemService {

    /**
     * The oldest NimbleOS major version whose REST API the product uses.
     */
    static final int MIN_SUPPORTED_MAJOR_VERSION = 5;

    @Autowired private GenericResolver gr;
    @Autowired private LockService lockService;
    @Autowired private TaskExecutorService taskExecutorService;
    @Autowired private CrudDiscoveryItemOperation crudOperation;
    @Autowired private RemoveDiscoveryItemOperation removeOperation;
    @Autowired private NimbleApiAccessorFactory accessorFactory;
    @Autowired private DiscoveryItemRefreshErrorHandler errorHandler;
    /**
     * Used only by setProgress, to publish the percentage of each refresh step.
     */
    @Autowired @Lazy private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * An async request runs in the background and reports only through success() or failure().
     */
    public void refreshDiscoveryItem(RefreshRequest request) throws HpeNimbleDiscoveryException {
        // The account info passed to the queued task is created now, on the calling thread. A
        // synchronous request instead throws straight to the caller.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("hpe.nimble.services.discovery.task"), BasicAccountInfo.create(), factory -> {
                try {
                    refresh(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            refresh(request);
        }
    }

    /**
     * Items with pending changes are left out; a failing item does not stop the others.
     */
    public void refreshAllDiscoveryItem(RefreshAllRequest request) {
        for (HpeNimbleDiscoveryItem discoveryItem : crudOperation.getAll()) {
            if (discoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }
            // Each item gets a copy of the bulk request's settings and is forced to run
            // synchronously, so the items are refreshed one after another on this thread.
            RefreshRequest itemRequest = request.copyTo(new RefreshRequest()).setDiscoveryItem(discoveryItem);
            itemRequest.setAsync(false);
            try {
                refresh(itemRequest);
            } catch (HpeNimbleDiscoveryException e) {
                // already reported through the error handler
            }
        }
    }

    /**
     * On import every item is refreshed, otherwise only the items left in an intermediate status.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HpeNimbleDiscoveryException {
        boolean isImport = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason);
        for (HpeNimbleDiscoveryItem discoveryItem : crudOperation.getAll()) {
            // Any reason other than IMPORT, null included, takes the status filter.
            if (!isImport && !HpeNimbleStateInfo.STATUS.getIntermediateStates().contains(discoveryItem.getStateInfo().getStatus())) {
                continue;
            }
            RefreshRequest itemRequest = new RefreshRequest().setDiscoveryItem(discoveryItem);
            // Errors go to an alarm, and an item whose lock cannot be taken is skipped without a
            // report, since refresh returns early for it.
            itemRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM).setSkipOnLockFail(true);
            try {
                refresh(itemRequest);
            } catch (HpeNimbleDiscoveryException e) {
                // already reported through the error handler
            }
        }
    }

    public void removeDiscoveryItem(HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        try {
            removeOperation.run(discoveryItem);
        } catch (Throwable t) {
            // Any failure of the remove operation, checked or not, becomes
            // CANNOT_DELETE_DISCOVERY_ITEM carrying the cause and its message.
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_DELETE_DISCOVERY_ITEM, t,
                    t.getMessage());
        }
    }

    /**
     * One entry per group: its model as the hardware version and its volumes as machines.
     */
    public List<HostInfo> collectHpeNimbleHostInfoDto() {
        List<HostInfo> result = new ArrayList<>();
        for (HpeNimbleDiscoveryItem discoveryItem : crudOperation.getAll()) {
            // A missing model is sent as an empty string, and the socket count is always 0.
            result.add(new HostInfo().setHwVersion(discoveryItem.getModel() == null ? "" : discoveryItem.getModel())
                    .setSocketCount(0).setVmCount(discoveryItem.getVolumeCount()));
        }
        return result;
    }

    /**
     * Runs one refresh under an exclusive lock on the item, using the default retry count and
     * delay. The steps run in a fixed order: status UPDATING, uniqueness check, API login, version
     * check, volume storage, state OK, and each step first publishes its progress. A failure is
     * reported through errorHandler and rethrown as HpeNimbleDiscoveryException, and unlock runs
     * in every case.
     */
    private void refresh(RefreshRequest request) throws HpeNimbleDiscoveryException {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) gr.reattach(request.getDiscoveryItem());
        LockResult lock = null;
        try {
            // If this line throws, lock stays null, which the catch below reads as a failed lock.
            lock = LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(discoveryItem, LockOwner.create(
                    Lang.get("hpe.nimble.services.discovery.item.lock.refresh", discoveryItem.getDeviceTypeName())), true,
                    LockService.DEFAULT_RETRY_COUNT, LockService.DEFAULT_RETRY_DELAY, LockingConstants.LOCK_REASON.REFRESH)));
            crudOperation.changeDiscoveryItemStatus(discoveryItem, HpeNimbleStateInfo.STATUS.UPDATING);
            setProgress(discoveryItem, RefreshProgressStatus.VERIFY_THE_UNIQUE);
            // Any other item on the same host makes this one a duplicate: with items 7 and 9 both
            // on host nas1, a refresh of 7 fails with DUPLICATE_DISCOVERY_ITEM.
            for (HpeNimbleDiscoveryItem candidate : crudOperation.getDiscoveryItemsByHost(discoveryItem.getHost())) {
                if (!candidate.getId().equals(discoveryItem.getId())) {
                    throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DUPLICATE_DISCOVERY_ITEM);
                }
            }

            setProgress(discoveryItem, RefreshProgressStatus.START_REFRESH_CONTENT);
            NimbleApiAccessor accessor = accessorFactory.getNimbleApiAccessor(
                    new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort()),
                    new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword()));
            // Index 0 holds the model and index 1 the version, as storeVolumes also expects.
            String[] modelAndVersion = accessor.getModelAndVersion();

            setProgress(discoveryItem, RefreshProgressStatus.VALIDATE_VERSION);
            // The version is checked before any volume is read, so a refresh of an unsupported
            // group leaves its stored volumes untouched.
            if (!isSupportedVersion(modelAndVersion[1])) {
                throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.VERSION_NOT_SUPPORTED, modelAndVersion[1]);
            }

            setProgress(discoveryItem, RefreshProgressStatus.REFRESH_VOLUME);
            List<HpeNimbleApiVolumeDto> apiVolumes = accessor.getVolumes();
            HpeNimbleDiscoveryItem finalDiscoveryItem = discoveryItem;
            // The API reads are done before this point, so only the database work runs inside
            // gr.write, on the item reattached there.
            gr.write(() -> storeVolumes(gr.reattach(finalDiscoveryItem), apiVolumes, modelAndVersion));

            setProgress(discoveryItem, RefreshProgressStatus.END_VERIFY_CONTENT);
            // State OK is set only after every step above has passed.
            crudOperation.changeDiscoveryItemState(gr.reattach(discoveryItem), Stateful.STATE.OK);
        } catch (Throwable t) {
            // A lock failure on a request with skipOnLockFail ends quietly, with no error report
            // and no exception.
            if (lock == null && request.isSkipOnLockFail()) {
                return;
            }
            errorHandler.handle(t, request);
            throw t instanceof HpeNimbleDiscoveryException ? (HpeNimbleDiscoveryException) t
                    : new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM, t, t.getMessage());
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Known volumes are updated, new ones added, and volumes the group no longer has go with
     * their datastore mappings.
     */
    private void storeVolumes(HpeNimbleDiscoveryItem discoveryItem, List<HpeNimbleApiVolumeDto> apiVolumes, String[] modelAndVersion) {
        // Stored volumes are keyed by their API volume id. Each one the group still reports is
        // taken out of the map, so what remains afterwards is the set of volumes to delete.
        Map<String, HpeNimbleVolume> stored = new HashMap<>();
        for (HpeNimbleVolume volume : gr.getMultipleByAttribute(HpeNimbleVolume.class, null,
                HpeNimbleVolume.DISCOVERY_ITEM_COLUMN, discoveryItem)) {
            stored.put(volume.getApiVolumeId(), volume);
        }
        int snapshotCount = 0;
        for (HpeNimbleApiVolumeDto apiVolume : apiVolumes) {
            HpeNimbleVolume volume = stored.remove(apiVolume.getId());
            if (volume == null) {
                volume = new HpeNimbleVolume().setApiVolumeId(apiVolume.getId()).setDiscoveryItem(discoveryItem);
            }
            // Example: API volumes with 3 and null snapshots store 3 and 0 and give snapshotCount
            // 3 and volumeCount 2.
            int volumeSnapshots = apiVolume.getSnapShotCount() == null ? 0 : apiVolume.getSnapShotCount();
            volume.setName(apiVolume.getName()).setSerialNumber(apiVolume.getSerialNumber()).setSnapshotCount(volumeSnapshots);
            snapshotCount += volumeSnapshots;
            gr.save(volume);
        }
        for (HpeNimbleVolume removed : stored.values()) {
            // Mapping rows that point at the volume are removed first, so none is left referring
            // to a deleted volume.
            gr.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                    new Object[]{HpeNimbleVolumeAndDatastoreMapping.COLUMN_VOLUME_ID, removed.getId()});
            gr.remove(removed);
        }
        discoveryItem.setVolumeCount(apiVolumes.size()).setSnapshotCount(snapshotCount)
                .setModel(modelAndVersion[0]).setSystemVersion(modelAndVersion[1]);
        gr.save(discoveryItem);
    }

    /**
     * Publishes the percentage that RefreshProgressStatus assigns to the step.
     */
    private void setProgress(HpeNimbleDiscoveryItem discoveryItem, RefreshProgressStatus status) throws Exception {
        hypervisorDiscoveryService.setProgress(discoveryItem, status.getPercent());
    }

    /**
     * NimbleOS versions read like "5.2.1.0-123456-opt"; the first number is the major version.
     */
    static boolean isSupportedVersion(String version) {
        if (version == null || version.isEmpty()) {
            return false;
        }
        String major = version.split("[.\\-]")[0];
        try {
            return Integer.parseInt(major) >= MIN_SUPPORTED_MAJOR_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
