/*
 * Describes a lock to take on a transporter host: who owns it, why it is taken, whether it is
 * exclusive, whether it is tied to the calling thread and whether to wake the transporter. It can
 * be built whole through the six-argument constructor. It can also be built empty through the
 * no-argument constructor and then filled with the chained setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

public class LockTransporterForProcessingRequest {
	private TransporterHost transporterHost;
	private LockOwner owner;
	private LockingConstants.LOCK_REASON lockReason;
	/**
	 * Primitive flags, so after the empty constructor they read false rather than null.
	 */
	private boolean exclusive;
	private boolean bindToThread;
	private boolean wakeupTransporter;

	/**
	 * The three trailing booleans sit side by side in the order exclusive, bindToThread,
	 * wakeupTransporter; swapping two of them still compiles, so check the order at each call
	 * site.
	 */
	public LockTransporterForProcessingRequest(TransporterHost transporterHost, LockOwner owner,
											   LockingConstants.LOCK_REASON lockReason, boolean exclusive,
											   boolean bindToThread, boolean wakeupTransporter) {
		this.transporterHost = transporterHost;
		this.owner = owner;
		this.lockReason = lockReason;
		this.exclusive = exclusive;
		this.bindToThread = bindToThread;
		this.wakeupTransporter = wakeupTransporter;
	}

	public LockTransporterForProcessingRequest setTransporterHost(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
		return this;
	}

	public LockTransporterForProcessingRequest setOwner(LockOwner owner) {
		this.owner = owner;
		return this;
	}

	public LockTransporterForProcessingRequest setLockReason(LockingConstants.LOCK_REASON lockReason) {
		this.lockReason = lockReason;
		return this;
	}

	public LockTransporterForProcessingRequest setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
		return this;
	}

	public LockTransporterForProcessingRequest setBindToThread(boolean bindToThread) {
		this.bindToThread = bindToThread;
		return this;
	}

	public LockTransporterForProcessingRequest setWakeupTransporter(boolean wakeupTransporter) {
		this.wakeupTransporter = wakeupTransporter;
		return this;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public LockOwner getOwner() {
		return owner;
	}

	public LockingConstants.LOCK_REASON getLockReason() {
		return lockReason;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isBindToThread() {
		return bindToThread;
	}

	public boolean isWakeupTransporter() {
		return wakeupTransporter;
	}

	/**
	 * Leaves the host, owner and reason null and all three flags false until the setters are
	 * called.
	 */
	public LockTransporterForProcessingRequest() {}
}
