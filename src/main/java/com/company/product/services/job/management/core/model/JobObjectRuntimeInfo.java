/*
 * Persists the runtime state of a job object, its isolated network identifier and its status, as a
 * row of JobObjectRuntimeInfo with plain void setters.
 */
package com.company.product.services.job.management.core.model;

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

/**
 * Runtime information of a job object: an isolated network identifier and a status.
 */
@Entity
@Table(name = "JobObjectRuntimeInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobObjectRuntimeInfo implements Identifiable {

	public enum STATUS {
		WAITING,
		STARTING,
		RUNNING_VM,
		FAILED,
		DISCARDING,
		DISCARDED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "IsolatedNetworkIdentifier", nullable = true)
	private String isolatedNetworkIdentifier;

	/**
	 * Declared non-null, so a status must be set before saving.
	 */
	@Basic
	@Column(name = "Status", nullable = false)
	private STATUS status;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	/**
	 * Always returns the fixed key common.na, whatever the fields hold.
	 */
	@Override
	public String getName() {
		return "common.na";
	}

	public String getIsolatedNetworkIdentifier() {
		return isolatedNetworkIdentifier;
	}

	public void setIsolatedNetworkIdentifier(final String isolatedNetworkIdentifier) {
		this.isolatedNetworkIdentifier = isolatedNetworkIdentifier;
	}

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(final STATUS status) {
		this.status = status;
	}
}
