/*
 * Runs one refresh of an Oracle RMAN discovery item. run takes an exclusive lock; doRefresh then
 * marks the item as updating, requires a transporter for its host, creates the database record on
 * first use, rediscovers it with its backup sets and requires archive log mode. When doRefresh
 * fails, toAlarm picks the most specific alarm, report publishes it as an alarm event or as an
 * alert on the item, and the item is set inaccessible. Only failures around the lock reach the
 * caller as an exception, and run's finally block always calls unlock.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanCannotConnectAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseArchivelogNotSupportedAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseInvalidLoginAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseArchivelogNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseLoginException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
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
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Oracle RMAN discovery item under an exclusive lock: through the transporter on the database host it
 * reads the database (created on the first discovery) and its backup sets, and checks that the database runs in
 * archive log mode.
 */
@Component("OracleRmanRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractOracleRmanDiscoveryOperation {

    /**
     * Compared ignoring case with the log mode read from the database; any other mode, null
     * included, fails the refresh.
     */
    private static final String ARCHIVELOG = "ARCHIVELOG";

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Because doRefresh handles its own failures, the catch here mostly sees a failed lock or a
     * failed reattach.
     */
    public void run(RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        LockResult lock = null;
        OracleRmanDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(gr.reattach(di), request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // The lock could not be taken and the request allows skipping, so this returns without
            // reporting or changing state; finally still calls unlock, with the null lock.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), new OracleRmanCannotConnectAlarm(di, t));
            // The state is written only when this operation holds the lock, so a failure to lock
            // never overwrites the state of an item that another operation is working on.
            if (lock != null) {
                try {
                    oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new OracleRmanDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        try {
            alerter.l7info(Options.prefixedBy(di), "oracle.rman.services.discovery.starting", di.getName(), di.getHost(), di.getDatabaseSid());
            oracleRmanDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            if (oracleRmanTransporterHostService.getTransporterByDi(di) == null) {
                throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.discovery.no.transporter", di.getHost()));
            }

            // A first refresh finds no database record, so one is built with a UUID derived from
            // the host and SID and saved before discover runs on it.
            OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
            if (database == null) {
                OracleRmanDatabase created = new OracleRmanDatabase()
                        .setName(di.getName())
                        .setUuid(OracleRmanUtils.createDatabaseUuid(di.getHost(), di.getDatabaseSid()))
                        .setDiscoveryItem(di)
                        .setAdded(DatetimeUtils.getCurrentDatetime());
                database = gr.save(created);
            }
            // discover has already written what it read before this check, so a database in
            // another log mode still gets its name, version and state updated before the refresh
            // fails.
            database = oracleRmanDatabaseService.discover(new DiscoverOracleRmanDatabaseRequest(database), true);
            if (!ARCHIVELOG.equalsIgnoreCase(database.getLogMode())) {
                throw new DatabaseArchivelogNotSupportedException(database.getLogMode());
            }
            oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.OK);
            updateDatabaseNameAndUuid(di);
            alerter.l7info(Options.prefixedBy(di), "oracle.rman.services.discovery.finished", di.getName());
        } catch (Throwable t) {
            alerter.error(t);
            report(di, preferredErrorTarget, toAlarm(di, t));
            try {
                oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Walks the cause chain from the outermost exception inward and returns on the first
     * recognised type. For example, a service exception wrapping a DatabaseLoginException yields
     * the invalid-login alarm, while a chain with neither type yields the generic cannot-connect
     * alarm carrying the original throwable.
     */
    private AbstractEvent toAlarm(OracleRmanDiscoveryItem di, Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof DatabaseLoginException) {
                return new OracleRmanDatabaseInvalidLoginAlarm(di);
            } else if (c instanceof DatabaseArchivelogNotSupportedException) {
                return new OracleRmanDatabaseArchivelogNotSupportedAlarm(di);
            }
        }
        return new OracleRmanCannotConnectAlarm(di, t);
    }

    /**
     * Publishes an alarm event, or attaches an alert to the item when the request prefers that.
     * The alert title follows the change status: CREATE_PENDING gives the cannot-add title,
     * CHANGE_PENDING the cannot-edit title and NONE the cannot-refresh title. Any failure while
     * reporting, including reading the change status, is only logged, so it never replaces the
     * error being reported.
     */
    private void report(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "oracle.rman.event.di.cannot.add.title" : hasChanges ? "oracle.rman.event.di.cannot.edit.title"
                        : "oracle.rman.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
