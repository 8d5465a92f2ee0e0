/*
 * Wraps one host, fixed at construction, in a plain AbstractRequest rather than an async-capable
 * one, exposing it only through getHost.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshHostRequest extends AbstractRequest {

	private NutanixHost host;

	public RefreshHostRequest(NutanixHost host) {
		this.host = host;
	}

	public NutanixHost getHost() {
		return host;
	}
}
