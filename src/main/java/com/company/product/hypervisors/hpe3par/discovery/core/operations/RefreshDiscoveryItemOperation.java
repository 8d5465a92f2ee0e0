/*
 * Refreshes one HPE storage array's inventory and reports failures as alarms or alerts. run takes
 * an exclusive REFRESH lock, calls doRefresh and always releases the lock. Any failure is mapped
 * by toAlarm to an event, reported and rethrown wrapped in Hpe3ParDiscoveryServiceException.
 * doRefresh marks the item UPDATING, rejects a second item on the same host and rejects
 * unsupported versions. It then reads system info, volumes and hosts over the WSAPI and replaces
 * the stored volumes, hosts and counts in the block passed to gr.write. Finally it rescans
 * datastore mappings and sets the state to OK.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParCannotConnectAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParInsufficientPermissionAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParInvalidLoginAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParStorageVersionNotSupportedAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.DuplicateHpe3ParException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInsufficientPermissionException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInvalidLoginException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParNotSupportVersionException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParApiService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParDiscoveryItemService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParHostService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParVolumeService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.mapping.Hpe3ParVolumeVmwareDatastoreMappingService;
import com.company.product.hypervisors.hpe3par.util.Hpe3ParApiLogUtils;
import com.company.product.hypervisors.hpe3par.util.Hpe3ParUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.FCpaths;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.Volume;
import com.hp.hpsd.wsapi.base.iSCSIpaths;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one 3PAR array under an exclusive lock: its model and version, its volumes and hosts
 * as the WSAPI lists them now, and the mapping of its volumes to VMware datastores.
 */
@Component("Hpe3ParRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractHpe3ParDiscoveryOperation {

    /**
     * Joins path WWNs and iSCSI names into the comma separated columns of Hpe3ParHost.
     */
    private static final String ITEM_SEPARATOR = ",";

    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired private Hpe3ParDiscoveryItemService hpe3ParDiscoveryItemService;
    @Autowired private Hpe3ParApiService hpe3ParApiService;
    @Autowired private Hpe3ParVolumeService hpe3ParVolumeService;
    @Autowired private Hpe3ParHostService hpe3ParHostService;
    @Autowired private Hpe3ParVolumeVmwareDatastoreMappingService mappingService;

    public void run(RefreshDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {
        // Stays null until lockExclusively returns, which lets the catch tell a failure to lock
        // apart from a failure during the refresh.
        LockResult lock = null;
        Hpe3ParDiscoveryItem di = request.getDiscoveryItem();
        try {
            // The lock owner text calls getDeviceTypeName. An item without a device type therefore
            // fails here, before locking, and is reported like any other error.
            lock = lockExclusively(di, LockOwner.create(Lang.get("hpe3par.services.discovery.item.lock.discovery", di.getDeviceTypeName())),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di);
        } catch (Throwable t) {
            // Only a LockServiceException thrown before a lock was held, on a request that asks to
            // skip, ends without a report. The finally block still runs on that path.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), toAlarm(di, t));
            throw new Hpe3ParDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(Hpe3ParDiscoveryItem di) throws Exception {
        // One timestamp serves every row saved in this pass, so all volumes, hosts and the item
        // share the same Added and Updated values.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        di = gr.reattach(di);
        // Set before any remote call, so the item reads UPDATING while the WSAPI is queried.
        hpe3ParDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

        // Another item on the same host is the same array.
        for (Hpe3ParDiscoveryItem candidate : hpe3ParDiscoveryItemService.getByHost(di.getHost())) {
            // getByHost also returns this item, which the id comparison skips. Any other match
            // aborts before the array is contacted.
            if (!candidate.getId().equals(di.getId())) {
                throw new DuplicateHpe3ParException(candidate);
            }
        }

        APIAccessor accessor = hpe3ParApiService.getApiAccessor(di);
        SystemInfo.Properties systemInfo = hpe3ParApiService.getSystemInfo(accessor);
        alerter.l7info("hpe3par.services.discovery.system", di.getDeviceTypeName(), Hpe3ParApiLogUtils.getLogDump(systemInfo));
        // Checked before volumes and hosts are fetched, so an unsupported array reaches none of
        // the removals below.
        if (!Hpe3ParUtils.isSupportedVersion(systemInfo.systemVersion)) {
            throw new Hpe3ParNotSupportVersionException(systemInfo.systemVersion);
        }
        // All remote reads happen before the block passed to gr.write, which holds the removals,
        // so a failed read removes nothing.
        List<Volume.Properties> volumes = hpe3ParApiService.getVolumes(accessor);
        List<Host.Properties> hosts = hpe3ParApiService.getHosts(accessor);
        alerter.l7info("hpe3par.services.discovery.volumes", di.getDeviceTypeName(), Hpe3ParApiLogUtils.getVolumesLogDump(volumes));
        alerter.l7info("hpe3par.services.discovery.hosts", di.getDeviceTypeName(), Hpe3ParApiLogUtils.getLogDump(hosts));

        // di is reassigned above, so the lambda needs this effectively final copy.
        Hpe3ParDiscoveryItem finalDi = di;
        gr.write(() -> {
            Hpe3ParDiscoveryItem localDi = gr.reattach(finalDi);
            // The volume list is replaced as a whole, so its datastore mappings are dropped first
            // and rebuilt below.
            mappingService.removeHpe3ParVolumeMapping(localDi);
            hpe3ParVolumeService.removeByDiscoveryItem(localDi);
            hpe3ParHostService.removeByDiscoveryItem(localDi);
            for (Volume.Properties volume : volumes) {
                gr.save(new Hpe3ParVolume().setVolumeId(volume.id).setName(volume.name).setUuid(volume.uuid).setWwn(volume.wwn)
                        .setSizeMiB(volume.sizeMiB).setCopyOf(volume.copyOf).setDiscoveryItem(localDi)
                        .setAdded(timestamp).setUpdated(timestamp));
            }
            for (Host.Properties host : hosts) {
                gr.save(new Hpe3ParHost().setHostId(host.id).setName(host.name).setWwns(getWwns(host))
                        .setIscsiNames(getIscsiNames(host)).setDiscoveryItem(localDi).setAdded(timestamp).setUpdated(timestamp));
            }
            // Counted after the new volumes are saved, so the pair reflects this refresh. Its
            // first element becomes the volume count and its second the snapshot count.
            Pair<Integer, Integer> counts = hpe3ParVolumeService.getVolumeCount(localDi);
            localDi.setVolumeCount(counts.getOne()).setSnapshotCount(counts.getTwo()).setModel(systemInfo.model)
                    .setSystemVersion(systemInfo.systemVersion).setUpdated(timestamp);
            gr.save(localDi);
        });
        // Runs after the write block, once the new volume rows exist, so the rebuilt mappings
        // point at them.
        mappingService.scanVolumeAndVmwareDatastoreMapping(di);
        // OK is set only when every step above succeeded. A failure goes to report instead, which
        // sets INACCESSIBLE.
        hpe3ParDiscoveryItemService.setState(di, Stateful.STATE.OK);
    }

    private static String getWwns(Host.Properties host) {
        List<String> wwns = new ArrayList<>();
        // A host with no FC paths gives an empty string; two paths give their WWNs joined as
        // first,second.
        if (host.FCPaths != null) {
            for (FCpaths path : host.FCPaths) {
                wwns.add(path.wwn);
            }
        }
        return String.join(ITEM_SEPARATOR, wwns);
    }

    private static String getIscsiNames(Host.Properties host) {
        List<String> names = new ArrayList<>();
        // Same rule for iSCSI paths: none gives an empty string.
        if (host.iSCSIPaths != null) {
            for (iSCSIpaths path : host.iSCSIPaths) {
                names.add(path.name);
            }
        }
        return String.join(ITEM_SEPARATOR, names);
    }

    private AbstractEvent toAlarm(Hpe3ParDiscoveryItem di, Throwable t) {
        // Classification uses the innermost cause, so wrapped exceptions still match. The checks
        // run in order and the first match wins, and EventError63 with the cause's description is
        // the fallback.
        Throwable rootCause = Utils.getRootCause(t);
        if (rootCause instanceof Hpe3ParInvalidLoginException) {
            return new Hpe3ParInvalidLoginAlarm(di);
        }
        if (rootCause instanceof Hpe3ParInsufficientPermissionException) {
            return new Hpe3ParInsufficientPermissionAlarm(di);
        }
        if (rootCause instanceof Hpe3ParNotSupportVersionException) {
            return new Hpe3ParStorageVersionNotSupportedAlarm(di);
        }
        if (Utils.isConnectionException(rootCause)) {
            return new Hpe3ParCannotConnectAlarm(di);
        }
        return new EventError63(di, di.getDeviceTypeName(), Utils.getDescription(rootCause));
    }

    private void report(Hpe3ParDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            // The request's error target chooses between raising an alarm and attaching an alert
            // with id 0 to the item.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, alarm.getTitle(), alarm.getDescription()));
            }
            // Runs after either kind of report, so the item is marked INACCESSIBLE whichever
            // target was chosen, unless reporting itself threw.
            hpe3ParDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE);
        } catch (Throwable t) {
            // Failures while reporting are only logged, so they never replace the error that run
            // rethrows.
            alerter.error(t);
        }
    }
}
