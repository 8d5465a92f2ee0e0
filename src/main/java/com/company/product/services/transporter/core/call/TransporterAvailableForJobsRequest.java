/*
 * Asks whether a transporter, optionally reached through a proxy transporter, can serve jobs for a
 * list of hosts. The three values are set only by the constructor; there are no setters, though
 * the fields are not final.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class TransporterAvailableForJobsRequest {
	private TransporterHost transporter;
	private TransporterHost proxyTransporter;
	private List<HostInfo> hosts;

	/**
	 * The proxy is the middle argument, between transporter and hosts. The body assigns the fields
	 * in a different order, which has no effect.
	 */
	public TransporterAvailableForJobsRequest(TransporterHost transporter,
											  TransporterHost proxyTransporter,
											  List<HostInfo> hosts) {
		this.transporter = transporter;
		this.hosts = hosts;
		this.proxyTransporter = proxyTransporter;
	}

	public TransporterHost getTransporter() {
		return transporter;
	}

	public List<HostInfo> getHosts() {
		return hosts;
	}

	public TransporterHost getProxyTransporter() {
		return proxyTransporter;
	}
}
