/*
 * Powers transporter hosts off and on through their integrations, guarding each change with an
 * exclusive lock and recording it in the host's auto-powered-off flag and a timed event. The
 * unattended sweep gathers powered-on hosts from every transporter integration and powers off each
 * one that has no lock, no start in progress and no access in the last ten minutes. Manual power
 * on acts only on hosts flagged as auto-powered-off and clears the flag, while manual power off
 * acts only on unflagged hosts and sets it. Start and stop use separate identifier locks built
 * from the host id, and isPoweringOn and isPoweringOff check both those locks and the host's own
 * lock.
 */
package com.company.product.services.transporter.core.operation;

import static com.company.product.services.i18n.Lang.get;
import static com.company.product.utils.Utils.getDescription;

import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.transporter.core.TransporterAccessMonitorService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.event.TransporterPowerOffFailedEvent;
import com.company.product.services.transporter.core.event.TransporterPowerOnFailedEvent;
import com.company.product.services.transporter.core.event.TransporterPoweredOffEvent;
import com.company.product.services.transporter.core.event.TransporterPoweredOnEvent;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageTransporterPowerOperation extends AbstractTransporterOperation {

    /**
     * Supplies each host's last access time, which the sweep uses to spare recently used hosts.
     */
    @Autowired 
    private TransporterAccessMonitorService       transporterAccessMonitorService;

    /**
     * Lock owners resolved once from localized strings, used by the manual power paths.
     */
    private static final LockOwner                LOCK_OWNER_POWER_ON           = toLockOwner(get("services.transporter.lock.start"));
    private static final LockOwner                LOCK_OWNER_POWER_OFF          = toLockOwner(get("services.transporter.lock.stop"));

    /**
     * Each prefix is joined to the host id to form a lock identifier, so host id 7 gives
     * "START_TRANSPORTER_7" and "STOP_TRANSPORTER_7", keeping start and stop on distinct
     * identifiers.
     */
    private static final String                   START_TRANSPORTER_IDENTIFIER_PREFIX = "START_TRANSPORTER_";
    private static final String                   STOP_TRANSPORTER_IDENTIFIER_PREFIX = "STOP_TRANSPORTER_";

    /**
     * Both manual paths pass these two values to lockIdentifierExclusively as the retry count and
     * retry delay.
     */
    private static final int                      RETRY_COUNT                   = 40;
    private static final int                      RETRY_DELAY                   = 15000;

    /**
     * Failures during the sweep are reported through the alerter and never thrown to the caller.
     */
    public void powerOffUnusedTransporters() {
        powerOffTransporters();
    }

    public void powerOn(TransporterHost th) throws TransporterServiceException {
        doPowerOn(th);
    }

    public void powerOff(TransporterHost th) throws TransporterServiceException {
        doPowerOff(th);
    }

    /**
     * True when the host object itself holds a STOP_TRANSPORTER lock, which is what the sweep
     * takes, or when the stop identifier lock used by doPowerOff carries that reason.
     */
    public boolean isPoweringOff(TransporterHost th) {
        Collection<LOCK_REASON> lockReasons = lockService.getLockedStatus(th).getLockReasons();
        if(lockReasons.contains(LOCK_REASON.STOP_TRANSPORTER))
            return true;

        // The request is built only to derive the lock type and id for the status lookup, so no
        // owner or reason is given.
        LockRequest lockRequest = LockRequest.exclusive(getTransporterStopLockIdentifier(th), null, null);
        lockReasons = lockService.getLockedStatus(lockRequest.getType(), lockRequest.getId()).getLockReasons();
        return lockReasons.contains(LOCK_REASON.STOP_TRANSPORTER);
    }

    /**
     * Mirrors isPoweringOff for START_TRANSPORTER, checking both the host lock and the start
     * identifier lock.
     */
    public boolean isPoweringOn(TransporterHost th) {
        Collection<LOCK_REASON> lockReasons = lockService.getLockedStatus(th).getLockReasons();
        if(lockReasons.contains(LOCK_REASON.START_TRANSPORTER))
            return true;

        LockRequest lockRequest = LockRequest.exclusive(getTransporterStartLockIdentifier(th), null, null);
        lockReasons = lockService.getLockedStatus(lockRequest.getType(), lockRequest.getId()).getLockReasons();
        return lockReasons.contains(LOCK_REASON.START_TRANSPORTER);
    }

    private void powerOffTransporters() {

        try {
            List<TransporterHost> poweredOnTransporters = new ArrayList<TransporterHost>();
            // Every registered transporter integration contributes its own powered-on hosts to one
            // list.
            Collection<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).getIntegrations();
            for(TransporterServiceIntegration integration : integrations) {
                poweredOnTransporters.addAll(integration.getPoweredOnTransporters());
            }

            for (TransporterHost th : poweredOnTransporters) {
                // Any existing lock, whatever its reason, or a power-on in progress means the host
                // is busy and is left running.
                if (lockService.isLocked(th) || isPoweringOn(th)) {
                    continue;
                }
                DateTime lastAccessTime = transporterAccessMonitorService.getLastAccessTime(th);
                // A null time counts as never accessed, so the host stays eligible. With a last
                // access at 09:55 and a current time of 10:03, 10:05 is still ahead and the host
                // is skipped.
                if (lastAccessTime != null && lastAccessTime.plusMinutes(10).isAfterNow()) {
                    continue;
                }
                LockResult lock = null;
                try {
                    // The lock is taken on the host object with the STOP_TRANSPORTER reason, which
                    // isPoweringOff detects through getLockedStatus(th).
                    lock = lockObjectOnlyExclusively(th, toLockOwner(get("services.transporter.lock.stop")), LOCK_REASON.STOP_TRANSPORTER);
                    DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    getIntegration(th).powerOff(th);
                    // Setting the flag is what later lets doPowerOn bring this host back.
                    transporterHostService.setWasAutoPoweredOff(th, true);
                    DateTime endTime = DatetimeUtils.getCurrentDatetime();
                    int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
                    alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterPoweredOffEvent(th, secondsSpent));
                }
                catch (Throwable t) {
                    // A LockServiceException raised before any lock was obtained means another
                    // party took the host after the isLocked check, so it is skipped quietly. Any
                    // other failure, or any failure after locking, raises a warning alarm and logs
                    // the error.
                    if ((lock != null) || !(t instanceof LockServiceException)) {
                        alerter.alarmWarning(SOURCE.TRANSPORTER, new TransporterPowerOffFailedEvent(th, getDescription(t)));
                        alerter.error(t);
                    }
                }
                finally {
                    lockService.unlock(lock);
                }
            }
        }
        catch (Throwable t) {
            // Reached if gathering the list fails, which ends the whole sweep after logging.
            alerter.error(t);
        }
    }

    private void doPowerOn(TransporterHost th) throws TransporterServiceException {

        LockResult lock = null;

        try {

            // This first check, made before locking, spares hosts that were not auto-powered-off
            // from waiting on the start lock.
            if(!th.getStateInfo().getWasAutoPoweredOff())
                return;

            lock = lockIdentifierExclusively(getTransporterStartLockIdentifier(th), LOCK_OWNER_POWER_ON, RETRY_COUNT, RETRY_DELAY, LOCK_REASON.START_TRANSPORTER);

            // The host is re-read after the lock is won because another caller may have powered it
            // on while this one waited. The second flag check then returns without acting.
            th = gr.reattach(th);

            if(!th.getStateInfo().getWasAutoPoweredOff())
                return;

            // A terminated host is left alone, and its flag stays set.
            if (getIntegration(th).isTerminated(th))
                return;

            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            getIntegration(th).powerOn(th);
            // The host returned by the flag update is the one reported in the event.
            th = transporterHostService.setWasAutoPoweredOff(th, false);
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
            alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterPoweredOnEvent(th, secondsSpent));
        }
        catch (Throwable t) {
            // Every failure, including a failure to obtain the lock, raises an alarm and is
            // rethrown wrapped in TransporterServiceException.
            alerter.alarmWarning(SOURCE.TRANSPORTER, new TransporterPowerOnFailedEvent(th, getDescription(t)));
            throw new TransporterServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

    private void doPowerOff(TransporterHost th) throws TransporterServiceException {

        LockResult lock = null;

        try {

            // The host is reattached before the first flag check so that the check reads current
            // state.
            th = gr.reattach(th);

            // A host already auto-powered-off needs nothing, so the method returns before taking
            // the stop lock.
            if (th.getStateInfo().getWasAutoPoweredOff())
                return;

            lock = lockIdentifierExclusively(getTransporterStopLockIdentifier(th), LOCK_OWNER_POWER_OFF, RETRY_COUNT, RETRY_DELAY, LOCK_REASON.STOP_TRANSPORTER);

            // The host is re-read once the stop lock is held, so a power off completed by another
            // caller meanwhile is seen and skipped.
            th = gr.reattach(th);

            if (th.getStateInfo().getWasAutoPoweredOff())
                return;

            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            getIntegration(th).powerOff(th);
            transporterHostService.setWasAutoPoweredOff(th, true);
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
            alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterPoweredOffEvent(th, secondsSpent));
        }
        catch (Throwable t) {
            alerter.alarmWarning(SOURCE.TRANSPORTER, new TransporterPowerOffFailedEvent(th, getDescription(t)));
            throw new TransporterServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

    private static String getTransporterStartLockIdentifier(TransporterHost th) {
        return START_TRANSPORTER_IDENTIFIER_PREFIX + th.getId();
    }

    private static String getTransporterStopLockIdentifier(TransporterHost th) {
        return STOP_TRANSPORTER_IDENTIFIER_PREFIX + th.getId();
    }
}
