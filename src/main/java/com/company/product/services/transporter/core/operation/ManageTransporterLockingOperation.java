/*
 * Builds one exclusive or shared LockRequest from the request's owner, thread binding and reason,
 * and locks it through lockService. Only when the lock is granted and a wake-up is asked for does
 * it power the host on through ManageTransporterPowerOperation. If power-on throws, the lock is
 * released before the failure is rethrown, wrapped. The container is always returned to the
 * caller, which is expected to release it through unlock.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Locks a transporter for the work that is to run on it. The lock is taken first, so that the
 * auto power-off sweep, which skips locked hosts, cannot stop the transporter while it is woken up
 * and used.
 */
@Component
public class ManageTransporterLockingOperation extends AbstractTransporterOperation {

    @Autowired
    private ManageTransporterPowerOperation manageTransporterPowerOperation;

    /**
     * The returned container may hold a lock that was not granted; callers check areAllGranted.
     */
    public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = request.getTransporterHost();
            // isExclusive alone picks between exclusive and shared; every other argument is the
            // same for both.
            LockRequest lockRequest = request.isExclusive()
                    ? LockRequest.exclusive(th, request.getOwner(), request.isBindToThread(), request.getLockReason())
                    : LockRequest.shared(th, request.getOwner(), request.isBindToThread(), request.getLockReason());
            LockContainer container = lockService.lock(Collections.singletonList(lockRequest), null);
            // A lock that is not granted skips the wake-up, even when one was requested.
            if (container.areAllGranted() && request.isWakeupTransporter()) {
                try {
                    manageTransporterPowerOperation.powerOn(th);
                } catch (Throwable t) {
                    // Releasing first keeps a failed wake-up from leaving the lock held. The
                    // rethrown throwable is then wrapped by the outer catch.
                    lockService.unlock(container);
                    throw t;
                }
            }
            return container;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public void unlock(LockContainer lockContainer) {
        lockService.unlock(lockContainer);
    }
}
