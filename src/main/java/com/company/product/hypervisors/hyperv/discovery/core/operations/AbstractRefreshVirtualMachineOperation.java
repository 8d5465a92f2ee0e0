/*
 * Caps concurrent VM refreshes at three per host name, using one fair semaphore per host kept in a
 * static map that LOCK guards. A subclass calls waitForLock before the work and releaseLock
 * afterwards, but only if waitForLock returned true.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.services.core.progress.StopListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AbstractRefreshVirtualMachineOperation extends AbstractHypervDiscoveryOperation {

	private static final Object LOCK = new Object();
	private static final Map<String, Semaphore> semaphores = new HashMap<>();
	private static final int MAX_VM_DISCOVERIES_PER_HOST = 3;

	/**
	 * Polls in five-second slices so a stop request is noticed between attempts. It returns false
	 * when stopped or interrupted. If a permit is acquired in the same pass that a stop is seen,
	 * it still returns true, and the caller must release.
	 */
	protected boolean waitForLock(String targetHostname, StopListener stopListener) {

		Semaphore semaphore;
		synchronized (LOCK) {
			semaphore = semaphores.get(targetHostname);
			if (semaphore == null) {
				// Entries are never removed, so the map holds one semaphore for every host name
				// ever seen.
				semaphores.put(targetHostname, semaphore = new Semaphore(MAX_VM_DISCOVERIES_PER_HOST, true));
			}
		}

		boolean acquired = false;
		while (!acquired) {
			try {
				acquired = semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				alerter.error(ex);
				Thread.currentThread().interrupt();
				break;
			}

			if (stopListener.isStopped()) {
				break;
			}
		}

		return acquired;
	}

	/**
	 * Each call adds a permit back, so calling without a successful acquire would let more than
	 * three discoveries run on that host.
	 */
	protected void releaseLock(String targetHostname) {
		synchronized(LOCK) {
			Semaphore semaphore = semaphores.get(targetHostname);
			// be on the safe side in case no semaphore exists for this host
			if (semaphore != null) {
				semaphore.release();
			}
		}
	}
}
