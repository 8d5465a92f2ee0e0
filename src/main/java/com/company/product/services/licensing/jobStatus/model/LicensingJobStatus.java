/*
 * JPA entity holding one row per job, with a limit state and violation date for each of three
 * limits: sockets, VMs and protected VMs. Most setters return the entity so calls can be chained.
 * copyFrom moves every field except the id, which is how the service updates a stored row. Two
 * checks read the states: one looks for any disabled limit, and the other for a socket or VM state
 * other than normal.
 */
package com.company.product.services.licensing.jobStatus.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "LicensingJobStatuses")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicensingJobStatus implements Identifiable
{
	/**
	 * Per-limit state; reachedTerminalState treats VIOLATED_DISABLED as terminal.
	 */
	public enum LIMIT_STATE
	{
		NORMAL,
		VIOLATED,
		VIOLATED_DISABLED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "JobId", nullable = false, unique = true)
	private Long jobId;

	@Basic
	@Column(name = "SocketState", nullable = false)
	private LIMIT_STATE socketState;

	@Column(name = "socketViolationDate")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime socketViolationDate;

	@Basic
	@Column(name = "VmState", nullable = false)
	private LIMIT_STATE vmState;

	@Column(name = "vmViolationDate")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime vmViolationDate;

	@Basic
	@Column(name = "ProtectedVmState", nullable = false)
	private LIMIT_STATE protectedVmState;

	@Column(name = "ProtectedVmViolationDate")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime protectedVmViolationDate;

	/**
	 * Every field but the id is overwritten, so the target keeps its own primary key; values are
	 * copied as they are, nulls included.
	 */
	public void copyFrom(LicensingJobStatus status)
	{
		jobId = status.getJobId();
		socketState = status.getSocketState();
		socketViolationDate = status.getSocketViolationDate();
		vmState = status.getVmState();
		vmViolationDate = status.getVmViolationDate();
		protectedVmState = status.getProtectedVmState();
		protectedVmViolationDate = status.getProtectedVmViolationDate();
	}

	public boolean reachedTerminalState()
	{
		// Each state must be non-null here, since equals is called on it.
		return	socketState.equals(LIMIT_STATE.VIOLATED_DISABLED) ||
				protectedVmState.equals(LIMIT_STATE.VIOLATED_DISABLED) ||
				vmState.equals(LIMIT_STATE.VIOLATED_DISABLED);
	}

	/**
	 * Returns true if the socket state or the vm state is not NORMAL
	 * @return whether the socket or vm limit is violated
	 * @see #reachedTerminalState()
	 */
	public boolean isInOffendingState()
	{
		// Only socket and VM states count here: with socket NORMAL, VM NORMAL and protected VM
		// VIOLATED, this returns false.
		return 	socketState != LIMIT_STATE.NORMAL ||
				vmState != LIMIT_STATE.NORMAL;
	}

	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		// The id as text, which is "null" before the row is persisted.
		return String.valueOf(id);
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getJobId()
	{
		return jobId;
	}

	public LicensingJobStatus setJobId(Long jobId)
	{
		this.jobId = jobId;
		return this;
	}

	public LIMIT_STATE getSocketState()
	{
		return socketState;
	}

	public LicensingJobStatus setSocketState(LIMIT_STATE socketState)
	{
		this.socketState = socketState;
		return this;
	}
	public DateTime getSocketViolationDate()
	{
		return socketViolationDate;
	}

	public LicensingJobStatus setSocketViolationDate(DateTime socketViolationDate)
	{
		this.socketViolationDate = socketViolationDate;
		return this;
	}

	public LIMIT_STATE getVmState()
	{
		return vmState;
	}

	public LicensingJobStatus setVmState(LIMIT_STATE vmState)
	{
		this.vmState = vmState;
		return this;
	}

	public DateTime getVmViolationDate()
	{
		return vmViolationDate;
	}

	/**
	 * Unlike the other setters, this one returns nothing, so it cannot be chained.
	 */
	public void setVmViolationDate(DateTime vmViolationDate)
	{
		this.vmViolationDate = vmViolationDate;
	}

	public LIMIT_STATE getProtectedVmState() {
		return protectedVmState;
	}

	public LicensingJobStatus setProtectedVmState(LIMIT_STATE protectedVmState) {
		this.protectedVmState = protectedVmState;
		return this;
	}

	public DateTime getProtectedVmViolationDate()
	{
		return protectedVmViolationDate;
	}

	public LicensingJobStatus setProtectedVmViolationDate(DateTime protectedVmViolationDate)
	{
		this.protectedVmViolationDate = protectedVmViolationDate;
		return this;
	}
}
