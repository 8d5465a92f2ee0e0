/*
 * Carries the options for a digest email lookup: event names to skip, whether errors and warnings
 * are included, a critical flag and a last maximum event id. Each setter returns this, so a
 * request can be built in one chained expression.
 */
package com.company.product.services.event.mining.call;

import java.util.List;

public class GetDigestEmailInfoRequest {

	private List<String> skipEventNames;
	/**
	 * These boxed Boolean fields stay null until set, so readers must handle null separately from
	 * false.
	 */
	private Boolean isSendErrors;
	private Boolean isSendWarnings;
	private Long lastMaxEventId;
	private Boolean isCritical;

	public List<String> getSkipEventNames() {
		return skipEventNames;
	}

	public GetDigestEmailInfoRequest setSkipEventNames(List<String> skipEventNames) {
		this.skipEventNames = skipEventNames;
		return this;
	}

	public Boolean getIsSendErrors() {
		return isSendErrors;
	}

	/**
	 * The parameter is stored into isSendErrors; the singular name differs only in the parameter.
	 */
	public GetDigestEmailInfoRequest setIsSendErrors(Boolean isSendError) {
		this.isSendErrors = isSendError;
		return this;
	}

	public Boolean getIsSendWarnings() {
		return isSendWarnings;
	}

	public GetDigestEmailInfoRequest setIsSendWarnings(Boolean isSendWarnings) {
		this.isSendWarnings = isSendWarnings;
		return this;
	}

	public Long getLastMaxEventId() {
		return lastMaxEventId;
	}

	public GetDigestEmailInfoRequest setLastMaxEventId(Long lastMaxEventId) {
		this.lastMaxEventId = lastMaxEventId;
		return this;
	}

	public Boolean getCritical() {
		return isCritical;
	}

	public GetDigestEmailInfoRequest setCritical(Boolean critical) {
		isCritical = critical;
		return this;
	}
}
