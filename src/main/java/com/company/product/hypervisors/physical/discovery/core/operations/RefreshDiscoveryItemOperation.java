/*
 * Runs the refresh of one physical discovery item. run takes the item's exclusive refresh lock and
 * always releases it. doRefresh marks the item UPDATING, finds the transporter, has
 * PhysicalMachineService read and save the machine, checks the reported system against the item,
 * links the transporter to the machine and marks the item OK. Any failure inside doRefresh is
 * logged, turned into an alarm or an alert on the item and leaves it INACCESSIBLE without being
 * rethrown; only failures around it, such as taking the lock, reach run's caller as a
 * PhysicalDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAboveSupportedOsVersionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAgentNotDetectedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalBelowSupportedOsVersionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotConnectAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalDiscoveryItemUpdateFailedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalMachineHasClusterDiskAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalOsNotSupportedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalWrongPlatformAlarm;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.NoAgentDetectedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one physical discovery item under an exclusive lock: finds the transporter installed on the machine,
 * reads the machine through it, checks its platform and system, and stores it.
 */
@Component("PhysicalRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractPhysicalDiscoveryOperation {

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    public void run(RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        LockResult lock = null;
        PhysicalDiscoveryItem di = request.getDiscoveryItem();
        try {
            // The lock is taken on the item as passed in; doRefresh works on the reattached copy.
            lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(gr.reattach(di), request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // lock is still null only when locking itself failed, so this is a caller that asked
            // to skip busy items: it returns with no alarm, and the finally block still runs with
            // a null lock.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), new PhysicalDiscoveryItemUpdateFailedAlarm(di.getId(), Lang.get("physical.event.di.cannot.refresh.title"),
                    Utils.getDescription(t)));
            // Only when the lock was held is the item marked INACCESSIBLE; a failure to lock
            // leaves the item's state untouched.
            if (lock != null) {
                try {
                    physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the skip return and failed locking, where lock is
            // null.
            lockService.unlock(lock);
        }
    }

    private void doRefresh(PhysicalDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        try {
            alerter.l7info(Options.prefixedBy(di), "physical.services.discovery.starting", di.getName(), di.getHost(), di.getId());
            // Set before any remote call, so the item shows as updating while the transporter is
            // queried.
            physicalDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            TransporterHost th = findTransporter(di);
            // Null on the first discovery, in which case discover creates the machine.
            PhysicalMachine existing = physicalMachineService.getByDi(di);
            // This saves the machine before the checks below run, so a machine that fails them
            // stays stored with the new report.
            PhysicalMachine pm = physicalMachineService.discover(di, existing, th);

            // The OS name must match the item's declared platform both ways: a Windows system on a
            // Linux item, or a non-Windows system on a Windows item, fails the refresh.
            if (PhysicalUtils.isWindowsPlatform(pm.getOsName()) != (PhysicalDiscoveryItem.TYPE.WINDOWS == di.getType())) {
                throw new WrongPlatformException(pm.getOsName());
            }
            // An unsupported OS only raises an alarm and the refresh goes on to succeed; the
            // version bounds are checked only for supported systems, and crossing either one fails
            // the refresh.
            if (!PhysicalUtils.isSupportedOs(pm.getOsName())) {
                report(di, preferredErrorTarget, new PhysicalOsNotSupportedAlarm(di));
            } else if (PhysicalUtils.isAboveMaximumSupportedOsVersion(pm.getOsName(), pm.getOsVersion())) {
                throw new AboveSupportedServerVersionException(pm.getOsVersion());
            } else if (PhysicalUtils.isBelowMinimumSupportedOsVersion(pm.getOsName(), pm.getOsVersion())) {
                throw new BelowSupportedServerVersionException(pm.getOsVersion());
            }
            // Cluster or CSV disks give a warning but do not stop the refresh.
            if (pm.getDisks().stream().anyMatch(d -> d.isClusterDisk())) {
                alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new PhysicalMachineHasClusterDiskAlarm(di));
            }
            attachToTransporter(th, pm);

            // Reached only when every check above has passed.
            physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            updatePhysicalMachineName(di);
            alerter.l7info(Options.prefixedBy(di), "physical.services.discovery.finished", di.getName());
        } catch (Throwable t) {
            // Errors end here: logged, reported by kind through toAlarm, and the item set
            // INACCESSIBLE; a failure while setting that state is only logged, so it does not
            // replace the original error.
            alerter.error(t);
            report(di, preferredErrorTarget, toAlarm(di, t));
            try {
                physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * The transporter deployed for the machine, else one already running at the address of the item.
     */
    private TransporterHost findTransporter(PhysicalDiscoveryItem di) throws Exception {
        // A transporter recorded for this item comes first; when there are several, the first in
        // the returned order is used.
        List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(di);
        if (!transporters.isEmpty()) {
            return transporters.get(0);
        }
        // Fallback by the item's address; without one the refresh fails with
        // NoAgentDetectedException, which toAlarm turns into the agent-not-detected alarm.
        TransporterHost th = physicalTransporterHostService.getPhysicalTransporterByHost(di.getHost());
        if (th == null) {
            throw new NoAgentDetectedException(di.getHost());
        }
        return th;
    }

    private void attachToTransporter(TransporterHost th, PhysicalMachine pm) throws Exception {
        // Runs in a write transaction on reattached copies; an existing link to a machine is kept,
        // so only a transporter with no deployment info, or with info but no machine, gets this
        // one.
        gr.write(() -> {
            TransporterHost local = gr.reattach(th);
            if (local.getPhysicalDeploymentInfo() == null) {
                local.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo().setPhysicalMachine(gr.reattach(pm)));
                gr.save(local);
            } else if (local.getPhysicalDeploymentInfo().getPhysicalMachine() == null) {
                local.getPhysicalDeploymentInfo().setPhysicalMachine(gr.reattach(pm));
                gr.save(local);
            }
        });
    }

    private AbstractEvent toAlarm(PhysicalDiscoveryItem di, Throwable t) {
        // Walks from t down its cause chain and returns on the first known exception; a
        // PhysicalDiscoveryServiceException wrapping a WrongPlatformException yields the
        // wrong-platform alarm.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof NoAgentDetectedException) {
                return new PhysicalAgentNotDetectedAlarm(di);
            } else if (c instanceof WrongPlatformException) {
                return new PhysicalWrongPlatformAlarm(di);
            } else if (c instanceof AboveSupportedServerVersionException) {
                return new PhysicalAboveSupportedOsVersionAlarm(di);
            } else if (c instanceof BelowSupportedServerVersionException) {
                return new PhysicalBelowSupportedOsVersionAlarm(di);
            }
        }
        // Reached only when no known exception was found: a connection failure at the root cause
        // gives the cannot-connect alarm, anything else the generic failure alarm with the root
        // cause's description.
        if (Utils.isConnectionException(Utils.getRootCause(t))) {
            return new PhysicalCannotConnectAlarm(di);
        }
        return new PhysicalDiscoveryItemUpdateFailedAlarm(di.getId(), Lang.get("physical.event.di.cannot.refresh.title"), Utils.getDescription(Utils.getRootCause(t)));
    }

    private void report(PhysicalDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            // Read from the item's state info: CREATE_PENDING gives the add title, CHANGE_PENDING
            // the edit title, NONE the refresh title.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            // An alarm target raises the event; otherwise the alarm's description is attached to
            // the item as an alert under the chosen title.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "physical.event.di.cannot.add.title" : hasChanges ? "physical.event.di.cannot.edit.title"
                        : "physical.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
