/*
 * Holds the fields of a savepoint update: which savepoint, its protection policy, its expiry time
 * and its description. Each is set through a setter that returns this, so calls can be chained.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.model.Savepoint;

import org.joda.time.DateTime;

public class UpdateSavepointInfoRequest {
	/**
	 * Every field is an object type, so any field whose setter is never called reads back as null.
	 */
	private Long savepointId;
	private Savepoint.PROTECTED_POLICY protectedPolicy;
	/**
	 * The expiry is a Joda-Time DateTime, not a java.time value.
	 */
	private DateTime expired;
	private String description;
	
	public Long getSavepointId() {
		return savepointId;
	}
	public UpdateSavepointInfoRequest setSavepointId(Long savepointId) {
		this.savepointId = savepointId;
		return this;
	}
	public Savepoint.PROTECTED_POLICY getProtectedPolicy() {
		return protectedPolicy;
	}
	public UpdateSavepointInfoRequest setProtectedPolicy(Savepoint.PROTECTED_POLICY protectedPolicy) {
		this.protectedPolicy = protectedPolicy;
		return this;
	}
	public DateTime getExpired() {
		return expired;
	}
	public UpdateSavepointInfoRequest setExpired(DateTime expired) {
		this.expired = expired;
		return this;
	}
	public String getDescription() {
		return description;
	}
	public UpdateSavepointInfoRequest setDescription(String description) {
		this.description = description;
		return this;
	}
}
