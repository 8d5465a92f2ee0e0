/*
 * Changes the port a Linux transporter listens on while holding an exclusive lock on its host
 * record. The management service first reconfigures the host through the request's connection
 * info. Only after that is the record given the new port and flushed, and an info log line and a
 * port-changed event are raised. Any failure raises a warning alarm and is rethrown as
 * TransporterServiceException. The lock is released on every path, and a silent request marks the
 * event or the alarm transient.
 */
package com.company.product.services.transporter.core.operation;

import static com.company.product.services.i18n.Lang.get;
import static com.company.product.utils.Utils.getDescription;

import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.event.TransporterListenPortChangeFailedAlarm;
import com.company.product.services.transporter.core.event.TransporterListenPortChangedEvent;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Moves the control port of a Linux transporter: the service on the host is reconfigured first,
 * and only then is the new port stored, so a failure leaves the stored port as it was.
 */
@Component
public class ChangeLinuxTransporterPortOperation extends AbstractTransporterOperation {

    /**
     * Talks to the Linux host itself, not to the stored record, and is always called before the
     * record is touched.
     */
    @Autowired
    private LinuxTransporterManagementService linuxTransporterManagementService;

    public void run(ChangeTransporterPortRequest request) throws TransporterServiceException {
        TransporterHost th = gr.reattach(request.getTransporter());
        LockResult lock = null;
        try {
            // The lock is taken before the remote change, so the reconfiguration and the stored
            // update happen under one exclusive hold. If locking itself throws, lock is still null
            // when the finally block runs.
            lock = lockObjectOnlyExclusively(th, toLockOwner(get("services.transporter.lock.change.port")), LOCK_REASON.CHANGE_TRANSPORTER_PORT);
            linuxTransporterManagementService.changeListenPort(request.getConnectionInfo(), request.getNewPort());

            // This point is reached only if changeListenPort returned normally, so a remote
            // failure never reaches setPort.
            th = gr.reattach(th);
            th.setPort(request.getNewPort());
            th.applyPortChange();
            th = gr.saveAndFlush(th);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.port.changed", request.getNewPort());
            alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterListenPortChangedEvent(th, request.getNewPort()).setTransient(request.isSilent()));
        } catch (Throwable t) {
            // If the failure came before the second reattach, th is still the record from the
            // first one. The alarm carries the throwable's description.
            alerter.alarmWarning(SOURCE.TRANSPORTER, new TransporterListenPortChangeFailedAlarm(th, getDescription(t)).setTransient(request.isSilent()));
            throw new TransporterServiceException(t);
        } finally {
            // This runs after success and after failure alike, including when
            // lockObjectOnlyExclusively threw and lock is still null.
            lockService.unlock(lock);
        }
    }
}
