/*
 * Parameters for pinging a transporter host, optionally through a proxy host, with flags for key
 * use, state checking and certificate acceptance plus retry and timeout limits. Setters chain and
 * store values as given, with no range checks on the numeric limits.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class PingTransporterRequest extends AsyncSupportedRequest {
	private TransporterHost transporterHost;
	private boolean useKeyForTransporter = false;
	/**
	 * This flag and allowAnyCertificate stay false unless their setters enable them.
	 */
	private boolean checkState = false;
	private boolean allowAnyCertificate = false;
	private TransporterHost proxyTransporterHost;
	/**
	 * One attempt by default; setRetries stores any int unchanged, including zero or negative
	 * values.
	 */
	private int retries = 1;
	/**
	 * 60 * 1000 = 60000 milliseconds, one minute. An int caps this at 2147483647 ms, about 24.8
	 * days, so longer timeouts cannot be represented.
	 */
	private int timeoutInMilliseconds = 60 * 1000;

	public PingTransporterRequest setTransporterHost(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
		return this;
	}

	public PingTransporterRequest setUseKeyForTransporter(boolean useKeyForTransporter) {
		this.useKeyForTransporter = useKeyForTransporter;
		return this;
	}

	public PingTransporterRequest setCheckState(boolean checkState) {
		this.checkState = checkState;
		return this;
	}

	public PingTransporterRequest setAllowAnyCertificate(boolean allowAnyCertificate) {
		this.allowAnyCertificate = allowAnyCertificate;
		return this;
	}

	public PingTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
		this.proxyTransporterHost = proxyTransporterHost;
		return this;
	}

	public PingTransporterRequest setRetries(int retries) {
		this.retries = retries;
		return this;
	}

	public PingTransporterRequest setTimeoutInMilliseconds(int timeoutInMilliseconds) {
		this.timeoutInMilliseconds = timeoutInMilliseconds;
		return this;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public boolean isUseKeyForTransporter() {
		return useKeyForTransporter;
	}

	public boolean isCheckState() {
		return checkState;
	}

	public boolean isAllowAnyCertificate() {
		return allowAnyCertificate;
	}

	public TransporterHost getProxyTransporterHost() {
		return proxyTransporterHost;
	}

	public int getRetries() {
		return retries;
	}

	public int getTimeoutInMilliseconds() {
		return timeoutInMilliseconds;
	}

}
