/*
 * Locks a source item for a lock owner, either shared or exclusive, and optionally binds the lock
 * to the current thread. It logs the attempt and its outcome. The result is returned as a
 * LockContainer holding the single lock result and the first blocking lock info. run unpacks a
 * request into the full overload and wraps any failure. The virtual machine overload delegates
 * with no lock reason.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LockSourceItemForProcessingOperation extends AbstractDiscoveryOperation {

    @Transactional(readOnly = true)
    public LockContainer run(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // All request fields are passed through unchanged, including a possibly null lock
            // reason.
            return lockSourceItemForProcessing(request.getLockOwner(), request.getSourceObject(),
                    request.isExclusive(), request.isBindToThread(), request.getLockReason());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Locks the given virtual machine for processing without a lock reason.
     *
     * @param owner
     * @param vm
     * @return LockContainer containing the lock
     */
    public LockContainer lockSourceItemForProcessing(LockOwner owner, VirtualMachine vm, boolean exclusive,
                                                     boolean bindToThread) {
        // Delegates to the general overload with a null lock reason.
        return lockSourceItemForProcessing(owner, vm, exclusive, bindToThread, null);
    }

    public LockContainer lockSourceItemForProcessing(LockOwner owner, Identifiable sourceItem, boolean exclusive,
                                                     boolean bindToThread, LockingConstants.LOCK_REASON lockReason) {
        // The item is reattached before its name is read for logging and before it is locked.
        sourceItem = gr.reattach(sourceItem);

        alerter.l7info("services.discovery.locking.source.item", sourceItem.getName(), owner.getName());
        // The exclusive flag decides between an exclusive and a shared lock request. The owner,
        // thread binding and reason are passed the same way in both cases.
        LockRequest request = exclusive
                ? LockRequest.exclusive(sourceItem, owner, bindToThread, lockReason)
                : LockRequest.shared(sourceItem, owner, bindToThread, lockReason);

        // A refused lock does not throw here. It is only logged, so callers must inspect the
        // returned container.
        LockResult lock = lockService.lock(request);
        if (lock.granted()) {
            alerter.l7info("services.discovery.locking.source.item.result.ok", sourceItem.getName(), owner.getName());
        } else {
            // When the lock is refused, the warning also names the activity that blocks it, looked
            // up through the resolver.
            alerter.l7warn("services.discovery.locking.source.item.result.fail", sourceItem.getName(), owner.getName(),
                    LockUtils.getBlockingActivity(lock, gr));
        }

        // The container wraps the lock in a one-element list, together with the first blocking
        // lock info the result reports.
        return new LockContainer(
                CollectionUtils.arl(lock),
                lock.getFirstBlockingLockInfo()
        );
    }
}
