/*
 * Carries the parameters of a request to stop maintenance on one backup repository, on top of what
 * AsyncSupportedRequest already holds.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class StopMaintenanceRequest extends AsyncSupportedRequest {
	/**
	 * Set only by the constructor and never changed, because there is no setter.
	 */
	private BackupRepository br;
	/**
	 * A boxed Boolean, so it reads null until setInterrupted is called. The setters return this so
	 * they can be chained.
	 */
	private Boolean interrupted; 
	private String reason;
	
	public StopMaintenanceRequest(BackupRepository br) {
		this.br = br;
	}

	public BackupRepository getBr() {
		return br;
	}
	public Boolean getInterrupted() {
		return interrupted;
	}
	public StopMaintenanceRequest setInterrupted(Boolean interrupted) {
		this.interrupted = interrupted;
		return this;
	}
	public String getReason() {
		return reason;
	}
	public StopMaintenanceRequest setReason(String reason) {
		this.reason = reason;
		return this;
	}
}
