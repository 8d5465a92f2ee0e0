/*
 * Throttles virtual machine refresh work so that at most three callers run at once against any one
 * target hostname. It keeps one fair semaphore per hostname in a static map that every subclass
 * instance shares, guarded by a single static lock. A caller that gets true from waitForLock must
 * later call releaseLock with the same hostname. The two markAs overloads stamp the current time
 * and a condition on one or many virtual machines inside a gr.write callback.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AbstractRefreshVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    private static final Object LOCK = new Object();
    /**
     * Entries are created on first use in waitForLock and are never removed, so each hostname
     * keeps its own permit count for the life of the class.
     */
    private static final Map<String, Semaphore> semaphores = new HashMap<>();
    private static final int MAX_VM_DISCOVERIES_PER_HOST = 3;

    protected boolean waitForLock(String targetHostname, StopListener stopListener) {
        Semaphore semaphore;
        boolean acquired;
        // The lock covers only the lookup and creation of the semaphore, so a thread waiting for a
        // permit does not block threads that work on other hosts.
        synchronized (LOCK) {
            semaphore = semaphores.get(targetHostname);
            if (semaphore == null) {
                semaphores.put(targetHostname, semaphore = new Semaphore(MAX_VM_DISCOVERIES_PER_HOST, true));
            }
            acquired = false;
        }
        while (!acquired) {
            try {
                // Each wait lasts five seconds, so a stop request is seen within about five
                // seconds of being raised.
                acquired = semaphore.tryAcquire(5 * 1000, TimeUnit.MILLISECONDS);

            } catch (InterruptedException e) {
                alerter.error(e);
                // Restore the interrupted status
                Thread.currentThread().interrupt();
                return acquired;
            }
            // respect the stop condition
            if (stopListener != null && stopListener.isStopped()) {
                break;
            }
        }
        return acquired;
    }

    /**
     * A hostname with no semaphore is ignored, so a release without an earlier waitForLock has no
     * effect.
     */
    protected void releaseLock(String targetHostname) {
        synchronized (LOCK) {
            Semaphore semaphore = semaphores.get(targetHostname);
            if (semaphore != null) {
                semaphore.release();
            }
        }
    }

    protected void markAs(final VirtualMachine virtualMachine, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            VirtualMachine vmLocal = gr.reattach(virtualMachine);
            vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }

    protected void markAs(final List<VirtualMachine> virtualMachines,
                          final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            // All virtual machines in the list get their update inside the one gr.write callback,
            // and each gets its own timestamp read.
            for (VirtualMachine vm : virtualMachines) {
                VirtualMachine vmLocal = gr.reattach(vm);
                vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
            }
        });
    }

}
