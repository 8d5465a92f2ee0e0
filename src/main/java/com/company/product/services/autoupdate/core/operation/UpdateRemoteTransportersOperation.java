/*
 * Upgrades a set of remote transporter hosts, each paired with a tenant identifier, and records
 * the outcome as an auto-update execution. run moves the auto-update state to
 * UPDATING_REMOTE_TRANSPORTERS, registers a stoppable operation, and splits the hosts with
 * canBeUpgraded. Hosts that fail the check only raise alarms. Each remaining host is upgraded on
 * its own thread, with at most twenty running at once. Worker threads share a
 * TransporterAutoUpdateContext holding the running count, the latch, the progress counter and the
 * synchronized success list. The finally block of run then maps the outcome to the final state and
 * execution status.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersStoppedEvent;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This operation is responsible for upgrading remote transporters
 */
@Component
public class UpdateRemoteTransportersOperation extends AbstractOperation {

	/**
	 * Used by upgradeTransporter to send the discovery request that performs the upgrade.
	 */
	@Autowired private TransporterService transporterService;
	@Autowired protected IntegrationLocatorService integrationLocatorService;
	/**
	 * Supplies the execution that run updates in its finally block.
	 */
	@Autowired private AutoUpdateExecutionService autoUpdateExecutionService;

	/**
	 * maximum number of transporters upgrading simultaneously
	 */
	private static final int SAME_TIME_UPGRADE_TRANSPORTERS_MAX = 20;
	/**
	 * when transporter is upgrading, check status every X milliseconds
	 */
	private static final int CHECK_QUEUE_TASK_FREQUENCY = 5000;
	/**
	 * when remote transporter upgrades, wait for transporter to complete upgrade in Y milliseconds
	 */
	private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING = 15000;
	/**
	 * max number of retries to check Z milliseconds if a remote transporter completed upgrading
	 */
	private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES = 20;

	/**
	 * the minimum version the resource should be to allow update its transporter
	 */
	private final String MIN_VERSION = "10.8";

	public void run(Collection<Entry<TransporterHost, String>> transporterHosts) throws AutoUpdateServiceException {

		String failureReason = null;
		Operation operation = null;
		AutoUpdateExecution execution = null;
		int transporterCount = transporterHosts.size();
		// Synchronized because worker threads add to it at the same time.
		List<TransporterHost> successfulList = Collections.synchronizedList(new ArrayList<>());
		// Taken before any work starts and passed to finishExecution.
		DateTime now = DatetimeUtils.getCurrentDatetime();
		boolean stateUpdated = false;

		try {
			ProgressListener pl = getProgressListener();

			operation = new AutoUpdateOperation(Lang.get("autoupdate.operation.update.remote.transporters.name"), pl);
			// Holding LOCK makes the state check and the switch to UPDATING_REMOTE_TRANSPORTERS
			// one step for every other code that locks it.
			synchronized (LOCK) {
				//ensure state, so we can avoid operation register when in uncompatible state
				ensureValidStateForCreate();
				autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS, null, pl);
				// Tells the finally block that the state was changed here, so it resets the state
				// even when no execution was fetched.
				stateUpdated = true;
			}
			operationService.registerUnique(AUTO_UPDATE_VID, operation);
			execution = autoUpdateExecutionService.getLastExecution();

			List<TransporterHost> cannotBeUpgraded = new ArrayList<>();
			List<Entry<TransporterHost, String>> canBeUpgraded = new ArrayList<>();

			transporterHosts.forEach(it -> {
				if (!canBeUpgraded(it.getKey())) {
					cannotBeUpgraded.add(it.getKey());
				} else {
					canBeUpgraded.add(it);
				}
			});

			processNonUpgradableTransporters(cannotBeUpgraded, pl);
			processUpgradableTransporters(canBeUpgraded, pl, successfulList);

			// A stopped operation reports only the hosts that succeeded before the stop, and sends
			// no 100% progress.
			if (operation.isStopped()) {
				alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersStoppedEvent(successfulList, operation.getDurationSeconds()));
			} else {
				pl.report(100);
				Thread.sleep(1000);
				alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersFinishedEvent(successfulList, transporterHosts.size(), operation.getDurationSeconds()));
			}

		} catch (Throwable t) {
			// Every error, including an interrupt while waiting, ends here and sets failureReason,
			// which the finally block turns into FAILED.
			alerter.error(t);
			failureReason = Utils.getDescription(t);
		} finally {
			//unregister operation
			operationService.unregister(operation);

			AutoUpdateState.STATE state;
			AutoUpdateExecution.STATE executionState;

			// A failure reason gives COMPLETED/FAILED, a stop gives ABSENT/STOPPED, and anything
			// else gives COMPLETED/SUCCEEDED.
			if (failureReason != null || operation == null) {
				state = AutoUpdateState.STATE.COMPLETED;
				executionState = AutoUpdateExecution.STATE.FAILED;
			} else if (operation.isStopped()) {
				state = AutoUpdateState.STATE.ABSENT;
				executionState = AutoUpdateExecution.STATE.STOPPED;
			} else {
				state = AutoUpdateState.STATE.COMPLETED;
				executionState = AutoUpdateExecution.STATE.SUCCEEDED;
			}

			// Errors while saving the outcome are alerted and not rethrown, so run fails only with
			// what the outer try did not catch.
			try {
				// The execution is null when the failure came before it was fetched. In that case
				// the execution is not updated, and the state is reset only if it was set here.
				if (execution != null) {
					//update execution
					autoUpdateExecutionService.finishExecution(execution, executionState, now, failureReason, successfulList.size(), transporterCount);

					autoUpdateService.updateState(state, failureReason, null, execution.getId(), successfulList.size(), transporterCount);
				} else if (stateUpdated) {
					autoUpdateService.updateState(state, failureReason, null);
				}
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	/**
	 * processing transporters that can`t be upgraded
	 */
	private void processNonUpgradableTransporters(List<TransporterHost> transporterHosts, ProgressListener pl) {
		for (TransporterHost th : transporterHosts) {
			// Compares the reported agent version with MIN_VERSION to tell hosts that are too old
			// apart from hosts rejected for other reasons.
			boolean isSupportUpdate = VersionComparator.compare(th.getRuntimeInfo().getVersion(), MIN_VERSION, 2) >= 0;
			// Raises EventError240 when the version is below the minimum, command execution is
			// unsupported, or the host runs FreeBSD. Other rejections, such as a missing password,
			// fall through to EventError373.
			if (th.getRuntimeInfo() != null && (!isSupportUpdate || !th.getRuntimeInfo().isExecuteCommandSupport() || th.getRuntimeInfo().isFreeBsd())) {
				alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError240(th));
				continue;
			}
			alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th));
		}
	}

	/**
	 * processing transporters that can be upgraded, at most SAME_TIME_UPGRADE_TRANSPORTERS_MAX at a time
	 */
	private void processUpgradableTransporters(Collection<Entry<TransporterHost, String>> transporterHosts, ProgressListener pl, List<TransporterHost> successfulList) throws InterruptedException {
		int count = transporterHosts.size();
		if (count == 0) {
			return;
		}
		// Progress starts at 1, and each finished host adds 100 / count using integer division.
		// For 3 hosts, 1 + 3×33 = 100. For 7 hosts, 1 + 7×14 = 99, and run reports 100 afterwards.
		// With more than 100 hosts, each step is 0.
		TransporterAutoUpdateContext context = new TransporterAutoUpdateContext(100 / count, new CountDownLatch(count), successfulList, pl);
		pl.report(context.progress.get());

		for (Entry<TransporterHost, String> pair : transporterHosts) {
			// When a stop is seen, no further hosts are started. Their latch counts never reach
			// zero, which is why the final await is skipped once stopped.
			if (pl.isStopped()) {
				break;
			}
			TransporterHost th = pair.getKey();
			String targetTid = pair.getValue();
			runUpgrade(th, targetTid, context);

			// wait until fewer than SAME_TIME_UPGRADE_TRANSPORTERS_MAX upgrades are running
			for (int runningCountCurrent = context.runningCount.get(); runningCountCurrent >= SAME_TIME_UPGRADE_TRANSPORTERS_MAX; runningCountCurrent = context.runningCount.get()) {
				alerter.l7info("autoupdate.update.remote.transporter.waiting.in.queue", runningCountCurrent);
				Thread.sleep(CHECK_QUEUE_TASK_FREQUENCY);
			}
		}

		if (!pl.isStopped()) {
			// Blocks until every started worker has counted down, whatever its outcome.
			context.latch.await();
		}
	}

	private void runUpgrade(final TransporterHost th, final String targetTid, final TransporterAutoUpdateContext context) {
		// The count is increased before the thread starts, so the throttle loop in
		// processUpgradableTransporters counts this task at once.
		context.runningCount.incrementAndGet();

		final Runnable upgradeTask = () -> {
			// The new thread gets the tenant identifier captured from the calling thread when the
			// context was created.
			MultitenancyInfoService.setTenantIdentifier(context.masterTid);
			try {
				alerter.l7info("autoupdate.update.remote.transporter.start", th.getName());
				if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
					// In multitenant mode, the upgrade and the single accessibility check run as
					// the host's paired tenant. This branch has no retry wait.
					boolean success = new RunAsClosure() {

						@Override
						public <T> T execute() throws Exception {
							upgradeTransporter(th);

							TransporterHost localTh = gr.reattach(th);
							if (!localTh.isAccessible()) {
								alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th, Lang.get("autoupdate.update.remote.transporter.inaccessible")));
								return (T)Boolean.FALSE;
							}

							return (T)Boolean.TRUE;
						}
					}.runAs(targetTid);

					if (success) {
						context.successfulList.add(th);
					}
				} else {
					upgradeTransporter(th);

					//get latest version of the transporter host
					TransporterHost localTh = gr.reattach(th);

					// test its accessible statues until timeout
					for (int retries = WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES; !localTh.isAccessible() && --retries > 0; localTh = gr.reattach(th)) {
						Thread.sleep(WAIT_REMOTE_TRANSPORTER_UPGRADING);
					}

					if (!localTh.isAccessible()) {
						alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th, Lang.get("autoupdate.update.remote.transporter.inaccessible")));
					} else {
						context.successfulList.add(th);
					}
				}
			} catch (Throwable t) {
				// A deployment failure found anywhere in the cause chain is reported with its exit
				// code under the TRANSPORTER source. Any other error is reported with its
				// description.
				Throwable rootCause = Utils.getRootCause(t);
				if (rootCause instanceof PackageDeploymentServiceException) {
					alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError373(th, ((PackageDeploymentServiceException)rootCause).getExitCode()));
				} else {
					String reason = Utils.getDescription(t);
					alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th, reason));
				}
			} finally {
				// These steps run on success and on failure alike, so the running count, the latch
				// and progress always advance once per started host.
				alerter.l7info("autoupdate.update.remote.transporter.end", th.getName());
				context.runningCount.decrementAndGet();
				context.latch.countDown();
				int value = context.progress.addAndGet(context.progressPerItem);
				// Progress is capped at 100 even when the increments overshoot.
				context.pl.report(Math.min(value, 100));
			}
		};

		// One plain thread is created per host. The bound on concurrency comes only from the
		// throttle loop in the caller.
		new Thread(upgradeTask).start();
	}

	/**
	 * Check if resource (agent) can be upgraded
	 */
	private boolean canBeUpgraded(TransporterHost th) {
		// Only GENERIC hosts are checked. Hosts of every other type are always treated as
		// upgradable.
		if (TransporterHost.TYPE.GENERIC.equals(th.getType())) {
			if (th.getRuntimeInfo().isFreeBsd()) {
				return false;
			}
			boolean isSupportUpdate = VersionComparator.compare(th.getRuntimeInfo().getVersion(), MIN_VERSION, 2) >= 0;
			// A GENERIC host also needs a version at or above MIN_VERSION, command execution
			// support, and a non-empty password.
			if (!isSupportUpdate || !th.getRuntimeInfo().isExecuteCommandSupport() || StringUtils.isEmpty(th.getRuntimeInfo().getPassword())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Triggers transporter upgrade
	 */
	private void upgradeTransporter(TransporterHost th) throws TransporterServiceException {
		// Asks for outdated transporters to be upgraded, with the upgrade forced.
		DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
				.setTransporterHost(th)
				.setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
				.setForceUpgrade(true);

		// Non-async mode makes the accessibility check that follows see the result of the
		// discovery. The request is skipped when its lock cannot be taken.
		discoverRequest.setAsync(false).setSkipOnLockFail(true);

		transporterService.discover(discoverRequest);
	}

	/**
	 * Per-run state shared by all upgrade threads of one processUpgradableTransporters call. Every
	 * counter is atomic or synchronized, because workers update them concurrently.
	 */
	private static class TransporterAutoUpdateContext {
		final int progressPerItem;
		final ProgressListener pl;
		final CountDownLatch latch;
		final AtomicInteger runningCount = new AtomicInteger(0);
		final AtomicInteger progress = new AtomicInteger(1);
		/**
		 * Read when the context is built, on the thread that called run.
		 */
		final String masterTid = MultitenancyInfoService.getTenantIdentifier();
		final List<TransporterHost> successfulList;

		public TransporterAutoUpdateContext(int progressPerItem, CountDownLatch latch, List<TransporterHost> successfulList, ProgressListener pl) {
			this.progressPerItem = progressPerItem;
			this.latch = latch;
			this.successfulList = successfulList;
			this.pl = pl;
		}
	}
}
