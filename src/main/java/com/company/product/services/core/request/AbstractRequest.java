package com.company.product.services.core.request;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.logging.core.AlerterImpl;

import org.apache.logging.log4j.Level;

/**
 * Represents parent abstraction common for all incoming requests, particularly
 * in the domain of business-layer classes
 *
 *
 */
public abstract class AbstractRequest implements SupportsSkipOnLockFail {
	public static enum ERROR_TARGET {
		ALERT, ALARM;

		public boolean isAlarm() {
			return this == ALARM;
		}
	}

	public static enum INITIATOR {
		/**
		 * Invoked by the system initialization / initiation hooks, included
		 * into the chain of action
		 */
		SYSTEM,

		/**
		 * Invoked by the regular user action, i.e. person has triggered the
		 * action
		 */
		USER,

		/**
		 * Invoked by the schedule iteration (so the action was triggered by the
		 * schedule engine)
		 */
		SCHEDULE;
	}

	/**
	 * Defaults: a system-initiated request that reports errors as alarms, is not silent and does
	 * not skip on lock failure.
	 */
	private INITIATOR initiator = INITIATOR.SYSTEM;
	/**
	 * An account object is always present even when no user is known, so callers need no null
	 * check unless they set null themselves.
	 */
	private AccountInfo initiatorUser = BasicAccountInfo.createEvenIfEmpty();
	private boolean silent = false;
	private ERROR_TARGET preferredErrorTarget = ERROR_TARGET.ALARM;

	/**
	 * Logic can be skipped if lock cannot be taken on to the object that is
	 * processed
	 */
	private boolean skipOnLockFail = false;

	/**
	 * Hook reflecting failure scenario in process of logic processing
	 *
	 * @param throwable error reflecting the failure
	 */
	public void failure(Throwable throwable) {
		// Default failure handling only logs at ERROR level; subclasses may route the error
		// elsewhere instead.
		AlerterImpl.logExceptionStatic(Level.ERROR, throwable);
	}

	/**
	 * Hook reflecting success scenario in process of logic processing
	 */
	public void success() {
	}

	/**
	 * Copies only the base properties; fields declared in the target's subclass stay as they were.
	 */
	public <T extends AbstractRequest> T copyTo(T target) {
		// References are shared rather than duplicated, so source and target hold the same account
		// object.
		target
				// copy base props
				.setInitiator(this.initiator)
				.setInitiatorUser(this.initiatorUser)
				.setPreferredErrorTarget(this.preferredErrorTarget)
				.setSilent(this.silent)
				.setSkipOnLockFail(this.skipOnLockFail);

		return target;
	}

	public boolean isScheduleInitiator() {
		return INITIATOR.SCHEDULE.equals(initiator);
	}

	public boolean isUserInitiator() {
		return INITIATOR.USER.equals(initiator);
	}

	public INITIATOR getInitiator() {
		return initiator;
	}

	public AccountInfo getInitiatorUser() {
		return initiatorUser;
	}

	public boolean isSilent() {
		return silent;
	}

	public ERROR_TARGET getPreferredErrorTarget() {
		return preferredErrorTarget;
	}

	@Override
	public boolean isSkipOnLockFail() {
		return skipOnLockFail;
	}

	public AbstractRequest setInitiator(INITIATOR initiator) {
		this.initiator = initiator;
		return this;
	}

	public AbstractRequest setInitiatorUser(AccountInfo initiatorUser) {
		this.initiatorUser = initiatorUser;
		return this;
	}

	/**
	 * Special case scenario - e.g. for schedule, no messages in case of errors
	 * / warning reported to the logs should be reported with the either front
	 * asset or some other alerting
	 *
	 * @param silent
	 * @return
	 */
	public AbstractRequest setSilent(boolean silent) {
		this.silent = silent;
		return this;
	}

	public AbstractRequest setPreferredErrorTarget(ERROR_TARGET preferredErrorTarget) {
		this.preferredErrorTarget = preferredErrorTarget;
		return this;
	}

	public AbstractRequest setSkipOnLockFail(boolean skipOnLockFail) {
		this.skipOnLockFail = skipOnLockFail;
		return this;
	}
}
