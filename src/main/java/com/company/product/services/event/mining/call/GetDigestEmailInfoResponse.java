/*
 * Pairs the digest content with a maximum event id. Both setters return this for chaining.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.event.mining.dto.DigestEmailInfo;

public class GetDigestEmailInfoResponse {

	private DigestEmailInfo digestEmailInfo;
	private Long maxEventId;

	public DigestEmailInfo getDigestEmailInfo() {
		return digestEmailInfo;
	}

	public GetDigestEmailInfoResponse setDigestEmailInfo(DigestEmailInfo digestEmailInfo) {
		this.digestEmailInfo = digestEmailInfo;
		return this;
	}

	public Long getMaxEventId() {
		return maxEventId;
	}

	/**
	 * Returning this allows new
	 * GetDigestEmailInfoResponse().setDigestEmailInfo(info).setMaxEventId(id) in one expression.
	 */
	public GetDigestEmailInfoResponse setMaxEventId(Long maxEventId) {
		this.maxEventId = maxEventId;
		return this;
	}
}
