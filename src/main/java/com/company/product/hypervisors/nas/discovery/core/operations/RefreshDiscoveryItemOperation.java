/*
 * run locks the item, then doRefresh marks it UPDATING, checks the transporter and asks it to
 * collect the share's info. On success it writes the share and sets the item OK; every failing
 * step instead reports an event and sets the item INACCESSIBLE. Status and state changes go
 * through NasDiscoveryItemService in their own transactions, so they stay committed even when
 * later steps fail. report sends each failure either to the alarm list or to an alert on the item,
 * as the request prefers.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.event.EventError304;
import com.company.product.hypervisors.nas.discovery.core.event.EventError305;
import com.company.product.hypervisors.nas.discovery.core.event.EventError306;
import com.company.product.hypervisors.nas.discovery.core.event.EventError307;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.hypervisors.nas.util.NasUtils;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one NAS discovery item under an exclusive lock: its transporter mounts the share, and when that works the
 * file share of the item is stored (created on the first discovery) and the item turns OK.
 */
@Component("NasRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;
    @Autowired
    private NasFileShareService nasFileShareService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    public void run(RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException {
        LockResult lock = null;
        NasDiscoveryItem di = request.getDiscoveryItem();
        try {
            // doRefresh handles its own failures, so the catch below mostly sees errors from
            // locking or reattaching.
            lock = lockExclusively(di, LockOwner.create(Lang.get("nas.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(gr.reattach(di), request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock that could not be taken is skipped silently only when the request allows it.
            // Every other case reports EventError304 and rethrows wrapped.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), new EventError304(di));
            // The state is changed only when this call holds the lock, so an item locked by
            // another operation is not marked INACCESSIBLE underneath it.
            if (lock != null) {
                try {
                    nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new NasDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(NasDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        try {
            alerter.l7info(Options.prefixedBy(di), "nas.services.discovery.starting", di.getName(), di.getPath(), di.getId());
            // UPDATING is committed at once. If this refresh never finishes, the item still shows
            // in the intermediate-status query used for orphaned refreshes. Every exit below
            // resets the status to NONE through setState.
            nasDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            TransporterHost th = di.getTransporterHost();
            // A missing host, as left by an update with no transporter id, gives EventError306
            // without contacting anything. So does a host that is not accessible.
            if (th == null || !th.isAccessible()) {
                report(di, preferredErrorTarget, new EventError306(di));
                nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                return;
            }

            CollectNasInfoResponse response;
            try {
                response = transporterDiscoveryService.collectNasInfo(PluginDtoHelperService.toPluginType(th, di));
            } catch (Throwable t) {
                alerter.error(t);
                // A root cause that Utils.isConnectionException accepts gives EventError307; any
                // other thrown failure gives EventError304.
                report(di, preferredErrorTarget, Utils.isConnectionException(Utils.getRootCause(t)) ? new EventError307(di) : new EventError304(di));
                nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                return;
            }
            // A response that completes but reports failure gives EventError305. Its exception,
            // when present, is logged first.
            if (!response.isSuccess()) {
                if (response.getException() != null) {
                    alerter.error(response.getException());
                }
                report(di, preferredErrorTarget, new EventError305(di));
                nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                return;
            }

            // The share is written before the state turns OK. A failed write is caught below, and
            // the item ends INACCESSIBLE instead.
            saveFileShare(di);
            nasDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            alerter.l7info(Options.prefixedBy(di), "nas.services.discovery.finished", di.getName());
        } catch (Throwable t) {
            // This catches failures from setStatus, saveFileShare or setState. The INACCESSIBLE
            // update is guarded again, so a second failure is only logged.
            alerter.error(t);
            report(di, preferredErrorTarget, new EventError304(di));
            try {
                nasDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    private void saveFileShare(NasDiscoveryItem di) throws Exception {
        // The item is reattached inside this write block so the share links to an instance of the
        // block's session.
        gr.write(() -> {
            NasDiscoveryItem local = gr.reattach(di);
            NasFileShare fileShare = nasFileShareService.getByDiscoveryItem(local);
            // No share yet means this is the item's first successful discovery, so one is created
            // with a fresh random UUID.
            if (fileShare == null) {
                fileShare = new NasFileShare()
                        .setUuid(UUID.randomUUID().toString())
                        .setDiscoveryItem(local)
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }
            // The connection type is mapped by constant name, so both enums need matching names. A
            // missing name throws IllegalArgumentException, which doRefresh turns into
            // EventError304 and INACCESSIBLE.
            fileShare.setName(local.getName())
                    .setPath(local.getPath())
                    .setConnectionType(NasFileShare.CONNECTION_TYPE.valueOf(local.getConnectionType().name()))
                    .setGroup(NasUtils.getNasGroup(local))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            // A rediscovered share is marked NORMAL again, even if a share refresh had set it
            // INACCESSIBLE.
            fileShare.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.save(fileShare);
        });
    }

    private void report(NasDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            // Example: CHANGE_PENDING gives isNew false and hasChanges true, so the alert gets the
            // cannot-edit title. NONE gives the cannot-refresh title.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "nas.event.di.cannot.add.title" : hasChanges ? "nas.event.di.cannot.edit.title" : "nas.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            // A failed report is only logged, so it never hides the refresh failure being
            // reported.
            alerter.error(e);
        }
    }
}
