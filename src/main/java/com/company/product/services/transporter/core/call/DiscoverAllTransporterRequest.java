/*
 * Options for discovering transporters in bulk, extending the async-capable base request with four
 * flags. The two static factories preset the base class's async and skip-on-lock-fail settings,
 * and the chaining instance setters let further flags follow in the same expression.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class DiscoverAllTransporterRequest extends AsyncSupportedRequest {
	/**
	 * All four flags default to false, so a request from either factory enables none of these
	 * options until the matching setter is called.
	 */
	private boolean useKeyForTransporter = false;
	private boolean acceptAllCertificateForTransporter = false;
	private boolean discoverOnlyInIntermediateStatuses = false;
	private boolean injectKeyIfNotExist = false;

	public static DiscoverAllTransporterRequest buildAsyncIgnoreLocks() {
		// The cast is needed because setAsync and setSkipOnLockFail are inherited and return the
		// base type; it succeeds only because the chain hands back this same object.
		return (DiscoverAllTransporterRequest)new DiscoverAllTransporterRequest()
				.setAsync(true)
				.setSkipOnLockFail( true );
	}

	/**
	 * Differs from the async factory only in passing false to setAsync; both factories set
	 * skip-on-lock-fail to true.
	 */
	public static DiscoverAllTransporterRequest buildSyncIgnoreLocks() {
		return (DiscoverAllTransporterRequest)new DiscoverAllTransporterRequest()
				.setAsync(false )
				.setSkipOnLockFail( true );
	}

	public DiscoverAllTransporterRequest setUseKeyForTransporter(boolean useKeyForTransporter) {
		this.useKeyForTransporter = useKeyForTransporter;
		return this;
	}

	public DiscoverAllTransporterRequest setAcceptAllCertificateForTransporter(boolean acceptAllCertificateForTransporter) {
		this.acceptAllCertificateForTransporter = acceptAllCertificateForTransporter;
		return this;
	}

	public DiscoverAllTransporterRequest setDiscoverOnlyInIntermediateStatuses(boolean discoverOnlyInIntermediateStatuses) {
		this.discoverOnlyInIntermediateStatuses = discoverOnlyInIntermediateStatuses;
		return this;
	}

	public DiscoverAllTransporterRequest setInjectKeyIfNotExist(boolean injectKeyIfNotExist) {
		this.injectKeyIfNotExist = injectKeyIfNotExist;
		return this;
	}

	public boolean isUseKeyForTransporter() {
		return useKeyForTransporter;
	}

	public boolean isAcceptAllCertificateForTransporter() {
		return acceptAllCertificateForTransporter;
	}

	public boolean isDiscoverOnlyInIntermediateStatuses() {
		return discoverOnlyInIntermediateStatuses;
	}

	public boolean isInjectKeyIfNotExist() {
		return injectKeyIfNotExist;
	}
}
