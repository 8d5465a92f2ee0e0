/*
 * Tracks login attempts per caller identifier in memory and locks a caller out after too many
 * recent failures. A caller asks beginAttempt before an attempt and reports the outcome through
 * finishAttempt; beginAttempt marks the caller busy and only finishAttempt clears that flag, so
 * the two calls must be paired, while canAttempt reads state without changing it. All per-caller
 * state lives in one map guarded by its own lock, and identifiers containing LOGIN_2FA use a
 * separate failure limit and timeout. Settings are loaded when the master tenant is enabled and
 * then follow setting-change events, and a task that runs each minute drops entries whose ban has
 * expired.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RequestThrottlingService implements TenantLifecycleAware {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	// settings
	private volatile boolean useLockout = true;
	/**
	 * Number of failures within the history window that starts a ban for ordinary callers.
	 */
	private volatile int maxFailedLoginCount = 5;
	/**
	 * Length in minutes of the window in which failures are counted.
	 */
	private volatile int historyPeriod = 5;
	/**
	 * Ban length in minutes for ordinary callers; it is turned into seconds by
	 * getLockoutTimeoutSeconds.
	 */
	private volatile int lockoutTimeout = 15;
    /**
     * Ban length in minutes for callers whose identifier contains LOGIN_2FA.
     */
    private volatile int lockoutTimeout2fa = 15;
	/**
	 * Failure count that starts a ban for LOGIN_2FA callers.
	 */
	private volatile int maxFailedLogin2faCount = 5;

	// data
	private final Map<String, AccessMetadata> info = Collections.synchronizedMap(new HashMap<String, AccessMetadata>());

	@Override
	public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
		// Only the master tenant loads settings and queues the cleanup task; other tenants leave
		// this service unchanged.
		if (request.isMasterTenant()) {
			initialize();

			final String name = Lang.get("services.auth.task.request.throttling");
			// Queues a silent schedule that repeats every minute and also runs at once, calling
			// runPeriodicCheck each time.
			taskExecutorService.queueUnique(
				name,
				BasicAccountInfo.createMasterSystem(),
				Schedule
					.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null)
					.beSilent()
					.runNow(),
				(TaskClosure) (factory) -> runPeriodicCheck()
			);
		}

		// Listener registration happens only at startup of the master tenant, so a later enable of
		// that tenant does not register this instance again.
		if (request.isStartup() && request.isMasterTenant()) {
			alerter.addListenersForInstance(this);
		}
	}

	@EventListener
	private void onSettingChanged(final SettingChangedEvent event) {
		// Setting changes are applied only while running as the master tenant.
		if (!MultitenancyInfoService.isMasterTenant()) return;
		if ("system.auth.use.lockout".equals(event.getName())) {
			useLockout = Boolean.parseBoolean(event.getNewValue());
			// Turning lockout off drops all tracked callers, so every counter and ban starts from
			// zero when it is turned back on.
			if (!useLockout) {
				synchronized (info) {
					info.clear();
				}
			}

		} else if ("system.auth.lockout.timeout".equals(event.getName())) {
            Integer val = Integer.valueOf(event.getNewValue());
            // Zero or negative values are ignored and the previous timeout stays; a non-numeric
            // value makes Integer.valueOf throw before any field changes.
            if (val > 0) {
                lockoutTimeout = val;
            }

        } else if ("system.auth.lockout.2fa.timeout".equals(event.getName())) {
			Integer val = Integer.valueOf(event.getNewValue());
			if (val > 0) {
				lockoutTimeout2fa = val;
			}

        } else if ("system.auth.login.history.period".equals(event.getName())) {
			Integer val = Integer.valueOf(event.getNewValue());
			if (val > 0) {
				historyPeriod = val;
			}

		} else if ("system.auth.max.login.attempt.count".equals(event.getName())) {
			final int val = Integer.parseInt(event.getNewValue());
			if (val > 0) {
				maxFailedLoginCount = val;
			}
        } else if ("system.auth.max.login.2fa.attempt.count".equals(event.getName())) {
            Integer val = Integer.valueOf(event.getNewValue());
            if (val > 0) {
            	maxFailedLogin2faCount = val;
            }
        }
	}

	/**
	 * Reads all six settings in one call; the list index matches the order of the names, so
	 * values.get(2) is the ordinary lockout timeout. When one value fails to parse, fields
	 * assigned before it keep their new values, the rest keep their old ones, and the error goes
	 * to the alerter.
	 */
	private void initialize() {
		try {
			final List<String> values = settingsService.getValues(
				"system.auth.use.lockout",
				"system.auth.max.login.attempt.count",
				"system.auth.lockout.timeout",
				"system.auth.login.history.period",
                "system.auth.max.login.2fa.attempt.count",
                "system.auth.lockout.2fa.timeout"
            );

			useLockout = Boolean.parseBoolean(values.get(0));

			int val = Integer.parseInt(values.get(1));
			if (val > 0) {
				maxFailedLoginCount = val;
			}

			val = Integer.parseInt(values.get(2));
			if (val > 0) {
				lockoutTimeout = val;
			}

			val = Integer.parseInt(values.get(3));
			if (val > 0) {
				historyPeriod = val;
			}

            val = Integer.parseInt(values.get(4));
            if (val > 0) {
            	maxFailedLogin2faCount = val;
            }

            val = Integer.parseInt(values.get(5));
            if (val > 0) {
            	lockoutTimeout2fa = val;
            }
        } catch (Exception e) {
			alerter.error(e);
		}
	}

	/**
	 * Reports without side effects whether the caller may try now. Lockout off or an unknown
	 * caller gives a fully permitted response, and an unbanned caller is permitted with its
	 * failure count. For a banned caller with a 905-second timeout whose last failure was 100
	 * seconds ago, secondsLeft is 805.
	 */
	public CanAttemptResponse canAttempt(final String callerIdentifier) {
		if (!useLockout) return new CanAttemptResponse();

        final int lockoutTimeoutSeconds;
        // Any identifier containing LOGIN_2FA uses the 2FA timeout; every other identifier uses
        // the ordinary one.
        if (callerIdentifier.contains("LOGIN_2FA")) {
            lockoutTimeoutSeconds = getLockout2faTimeoutSeconds();
        } else {
            lockoutTimeoutSeconds = getLockoutTimeoutSeconds();
        }
		synchronized (info) {
			final AccessMetadata am = info.get(callerIdentifier);
			if (am == null) return new CanAttemptResponse();

			if (!am.banInProgress) {
				return new CanAttemptResponse(
					am.attempts.size(),
					0,
                    true,
                    callerIdentifier
				);
			}

			final DateTime now = DatetimeUtils.getCurrentDatetime();
			final int secondsAfterLastFailedAttempt = am.getSecondsSinceLastAttempt(now);
			// An expired ban is reported as permitted, but the entry stays marked as banned until
			// beginAttempt or runPeriodicCheck clears it.
			if (secondsAfterLastFailedAttempt >= lockoutTimeoutSeconds) {
				return new CanAttemptResponse();
			}

			// This constructor sets the matching kind as not possible; the fields of the other
			// kind stay at false and 0.
			return new CanAttemptResponse(
				am.attempts.size(),
				lockoutTimeoutSeconds - secondsAfterLastFailedAttempt,
                callerIdentifier
			);
		}
	}

	/**
	 * Admits one attempt at a time per caller. A first-seen caller gets an entry that is already
	 * marked busy, and a caller that is still busy gets OTHER_IN_PROGRESS.
	 */
	public BeginAttemptResponse beginAttempt(final String callerIdentifier) {
		if (!useLockout) {
			return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
		}
        final int lockoutTimeoutSeconds;
        if (callerIdentifier.contains("LOGIN_2FA")) {
            lockoutTimeoutSeconds = getLockout2faTimeoutSeconds();
        } else {
            lockoutTimeoutSeconds = getLockoutTimeoutSeconds();
        }
		synchronized (info) {
			final AccessMetadata am = info.get(callerIdentifier);
			if (am == null) {
				info.put(callerIdentifier, new AccessMetadata(true));
				return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
			}

			if (am.requestInProgress) {
				return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OTHER_IN_PROGRESS);
			}
			// The busy flag is set before the ban check, so a caller refused because of a ban
			// stays busy until finishAttempt is called.
			am.requestInProgress = true;

			if (am.banInProgress) {
				final DateTime now = DatetimeUtils.getCurrentDatetime();
				final int secondsAfterLastFailedAttempt = am.getSecondsSinceLastAttempt(now);
				// Once the ban has run out, its failure history is discarded and the attempt goes
				// ahead.
				if (secondsAfterLastFailedAttempt >= lockoutTimeoutSeconds) {
					am.attempts = new ArrayList<>(10);
					am.banInProgress = false;
					return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
				}

				// This constructor sets the result to ATTEMPT_REACHED and carries the failure
				// count and the seconds still to wait.
				return new BeginAttemptResponse(
					am.attempts.size(),
					lockoutTimeoutSeconds - secondsAfterLastFailedAttempt
				);
			}
			return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
		}
	}

	/**
	 * Records the outcome of an attempt begun with beginAttempt. A caller with no entry is
	 * ignored, for example one whose beginAttempt ran while lockout was off.
	 */
	public void finishAttempt(final String callerIdentifier, final boolean success) {
		if (!useLockout) return;
        final int maxFailedLoginCount;
        if (callerIdentifier.contains("LOGIN_2FA")) {
            maxFailedLoginCount = maxFailedLogin2faCount;
        } else {
            maxFailedLoginCount = this.maxFailedLoginCount;
        }
		// The volatile setting is read once into a local, so this call uses one value even if a
		// setting event changes it meanwhile.
		final int historyPeriod = this.historyPeriod;
		final int lockoutTimeout = this.lockoutTimeout;
        final int lockoutTimeoutSeconds;
        if (callerIdentifier.contains("LOGIN_2FA")) {
            lockoutTimeoutSeconds = getLockout2faTimeoutSeconds();
        } else {
            lockoutTimeoutSeconds = getLockoutTimeoutSeconds();
        }

		synchronized (info) {
			final AccessMetadata am = info.get(callerIdentifier);
			if (am == null) return;

			am.requestInProgress = false;

			// Failures during an active ban are not recorded, so they do not move the last-failure
			// time from which the ban is measured.
			if (!success && !am.banInProgress) {
				final DateTime now = DatetimeUtils.getCurrentDatetime();

				am.attempts.add(now);
				// Old failures are pruned only once the list has reached the limit. With limit 5
				// and a 5-minute window, a fifth failure bans the caller if all five fall inside
				// the window; if the oldest is 7 minutes old it is removed, the count becomes 4
				// and no ban starts.
				if (am.attempts.size() >= maxFailedLoginCount) {
					// check history period
					int count = 0;
					for (Iterator<DateTime> iterator = am.attempts.iterator(); iterator.hasNext();) {
						DateTime dt = iterator.next();

						// minutesBetween counts whole minutes, so with a 5-minute window a failure
						// 5 minutes 59 seconds old still counts.
						if (Minutes.minutesBetween(dt, now).getMinutes() <= historyPeriod) {
							count++;
						} else {
							iterator.remove();
						}
					}

					if (count >= maxFailedLoginCount) {
						am.banInProgress = true;

						alerter.l7warn(
							"services.auth.throttling.ban",
							callerIdentifier,
							RenderingUtils.prettyMilliseconds(lockoutTimeoutSeconds * 1000),
							count
						);
					}
				}
			}

			// A success wipes the failure history and ends any ban.
			if (success) {
				am.attempts = new ArrayList<>(10);
				am.banInProgress = false;
			}
		}
	}

	/**
	 * Deletes entries whose ban has expired. Busy entries and entries with no recorded failures
	 * are skipped, so those remain in the map.
	 */
	private void runPeriodicCheck() {
		if (!useLockout) return;
		synchronized (info) {
			final DateTime now = DatetimeUtils.getCurrentDatetime();

			// Iterating a synchronized map's key set requires holding the map's lock;
			// iterator.remove then deletes the entry from the map itself.
			for (final Iterator<String> iterator = info.keySet().iterator(); iterator.hasNext();) {

				final String callerIdentifier = iterator.next();

                final int lockoutTimeoutSeconds;
                if (callerIdentifier.contains("LOGIN_2FA")) {
                    lockoutTimeoutSeconds = getLockout2faTimeoutSeconds();
                } else {
                    lockoutTimeoutSeconds = getLockoutTimeoutSeconds();
                }

                final AccessMetadata am = info.get(callerIdentifier);
				if (am.requestInProgress || am.attempts.isEmpty()) continue;

				final int secondsAfterLastFailedAttempt = am.getSecondsSinceLastAttempt(now);
				if (am.banInProgress && secondsAfterLastFailedAttempt >= lockoutTimeoutSeconds) {
					// ban lifted
					iterator.remove();

					alerter.l7info(
						"services.auth.throttling.ban.lifted",
						callerIdentifier
					);
				}
			}
		}
	}

	/**
	 * 5 sec to initiate request after
	 * @return seconds
	 */
	private int getLockoutTimeoutSeconds() {
		// A 15-minute setting gives 15 * 60 + 5 = 905 seconds.
		return lockoutTimeout * 60 + 5;
	}

    /**
     * 5 sec to initiate request after
     * @return seconds
     */
    private int getLockout2faTimeoutSeconds() {
        // Same conversion as the ordinary timeout, applied to the 2FA setting.
        return lockoutTimeout2fa * 60 + 5;
    }

	/**
	 * Exposes the 2FA failure limit currently in effect.
	 */
	public int getMaxFailedLogin2faCount() {
		return maxFailedLogin2faCount;
	}

	/**
	 * Per-caller state that is read and changed only while the lock on the map is held. Failures
	 * are appended as they happen, so the last element is the newest.
	 */
	private class AccessMetadata {
		public List<DateTime> attempts;
		public boolean requestInProgress;
		public boolean banInProgress;

		private AccessMetadata(final boolean requestInProgress) {
			this.requestInProgress = requestInProgress;
			banInProgress = false;
			attempts = new ArrayList<>(10);
		}

		public void addFailedAttempt(final DateTime dt) {
			attempts.add(dt);
		}

		/**
		 * Returns 0 when no failure is recorded; otherwise it returns the whole seconds from the
		 * newest failure to now.
		 */
		public int getSecondsSinceLastAttempt(final DateTime now) {
			if (attempts.isEmpty()) return 0;

			final DateTime lastAttempt = attempts.get(attempts.size() - 1);
			return Seconds.secondsBetween(lastAttempt, now).getSeconds();
		}
	}

	/**
	 * Result of beginAttempt; the two counters are nonzero only when the caller is refused because
	 * of a ban.
	 */
	public static class BeginAttemptResponse {
		public static enum REQUEST_ATTEMPT_RESULT {
			OK,
			OTHER_IN_PROGRESS,
			ATTEMPT_REACHED
		}

		private REQUEST_ATTEMPT_RESULT result;
		private int failedAttempts;
		private int secondsLeft;

		public BeginAttemptResponse(final int failedAttempts, final int secondsLeft) {
			this.result = REQUEST_ATTEMPT_RESULT.ATTEMPT_REACHED;
			this.failedAttempts = failedAttempts;
			this.secondsLeft = secondsLeft;
		}

		public BeginAttemptResponse(final REQUEST_ATTEMPT_RESULT result) {
			this.result = result;
			this.failedAttempts = 0;
			this.secondsLeft = 0;
		}

		public REQUEST_ATTEMPT_RESULT getResult() {
			return result;
		}

		public int getFailedAttempts() {
			return failedAttempts;
		}

		public int getSecondsLeft() {
			return secondsLeft;
		}

		/**
		 * True only for OK; OTHER_IN_PROGRESS and ATTEMPT_REACHED both give false.
		 */
		public boolean isOk() {
			return REQUEST_ATTEMPT_RESULT.OK.equals(result);
		}
	}

	/**
	 * Holds separate permission, failure-count and wait values for ordinary and 2FA callers. Each
	 * constructor that takes a caller id fills only the set matching that id, and the no-argument
	 * constructor permits both.
	 */
	public static class CanAttemptResponse {
		private boolean isPossible;
		private int failedAttempts;
		private int secondsLeft;

		private boolean isPossible2fa;
		private int failedAttempts2fa;
		private int secondsLeft2fa;

		public CanAttemptResponse(final int failedAttempts, final int secondsLeft, final String callerId) {
			if (callerId.contains("LOGIN_2FA")) {
                this.isPossible2fa = false;
                this.failedAttempts2fa = failedAttempts;
                this.secondsLeft2fa = secondsLeft;
            } else {
                this.isPossible = false;
                this.failedAttempts = failedAttempts;
                this.secondsLeft = secondsLeft;
            }
		}

		public CanAttemptResponse() {
			isPossible = true;
			failedAttempts = 0;
			secondsLeft = 0;

			isPossible2fa = true;
			failedAttempts2fa = 0;
			secondsLeft2fa = 0;
		}

        public CanAttemptResponse(int failedAttempts, int secondsLeft, boolean isPossible, final String callerId) {
            if (callerId.contains("LOGIN_2FA")) {
                this.isPossible2fa = isPossible;
                this.failedAttempts2fa = failedAttempts;
                this.secondsLeft2fa = secondsLeft;
            } else {
                this.isPossible = isPossible;
                this.failedAttempts = failedAttempts;
                this.secondsLeft = secondsLeft;
            }
        }

		public boolean isPossible() {
			return isPossible;
		}

		public int getFailedAttempts() {
			return failedAttempts;
		}

		public int getSecondsLeft() {
			return secondsLeft;
		}

		public boolean isPossible2fa() {
			return isPossible2fa;
		}

		public int getFailedAttempts2fa() {
			return failedAttempts2fa;
		}

		public int getSecondsLeft2fa() {
			return secondsLeft2fa;
		}
	}
}
