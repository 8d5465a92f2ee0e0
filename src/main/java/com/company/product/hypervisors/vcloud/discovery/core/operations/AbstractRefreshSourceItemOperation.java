/*
 * Limits concurrent refresh work per target host and records each source item's refresh outcome. A
 * subclass calls waitForLock with a hostname before working against that host, and releaseLock
 * afterwards. The static map gives every instance in the JVM one fair semaphore of three permits
 * per hostname. markAs stamps a condition and the current time onto persisted items inside a write
 * on gr.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AbstractRefreshSourceItemOperation extends AbstractDiscoveryOperation {

	private static final Object LOCK = new Object();
	private static final Map<String, Semaphore> semaphores = new HashMap<String, Semaphore>();
	private static final int MAX_SOURCE_ITEM_DISCOVERIES_PER_HOST = 3;

	protected boolean waitForLock(String targetHostname,
			StopListener stopListener) {
		Semaphore semaphore;
		// LOCK makes lookup and creation atomic, so two first callers for a host share one
		// semaphore; entries are never removed.
		synchronized (LOCK) {
			semaphore = semaphores.get(targetHostname);
			if (semaphore == null) {
				semaphores.put(targetHostname, semaphore = new Semaphore(
						MAX_SOURCE_ITEM_DISCOVERIES_PER_HOST, true));
			}
		}
		boolean acquired = false;
		// poll so a stop request is noticed while waiting for a permit
		while (!acquired) {
			try {
				// Waits at most ten seconds per round; a stop request or an interrupt before a
				// permit is taken makes the method return false.
				acquired = semaphore.tryAcquire(10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				alerter.error(e);
				Thread.currentThread().interrupt();
				break;
			}
			if (stopListener.isStopped()) {
				break;
			}
		}
		return acquired;
	}

	protected void releaseLock(String targetHostname) {
		synchronized (LOCK) {
			Semaphore s = semaphores.get(targetHostname);
			if (s != null) {
				// Call only after waitForLock returned true: a Semaphore does not track owners, so
				// an extra release lifts the host's limit above three.
				s.release();
			}
		}
	}

	protected void markAs(final SourceItem sourceItem,
			final Hierarchical.CONDITION condition) throws Exception {
		gr.write(() -> {
			SourceItem itemLocal = gr.reattach(sourceItem);
			itemLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
					.setCondition(condition);
		});
	}

	protected void markAs(final List<? extends SourceItem> sourceItems,
			final Hierarchical.CONDITION condition) throws Exception {
		// One write covers the whole list, and each item gets its own current-time call.
		gr.write(() -> {
			for (SourceItem sourceItem : sourceItems) {
				SourceItem itemLocal = gr.reattach(sourceItem);
				itemLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
						.setCondition(condition);
			}
		});
	}
}
