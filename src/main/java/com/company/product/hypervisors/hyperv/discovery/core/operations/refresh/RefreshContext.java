/*
 * Carries one refresh pass's state: the discovery item, an optional cluster, the current host, the
 * WS-Man HypervService used to query it, and the pass timestamp. Whether the pass is in cluster
 * mode depends only on whether a cluster was supplied. The host is the only field that can change
 * after construction, through a chaining setter, so the same context can be pointed at another
 * host.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations.refresh;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;

import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;

public class RefreshContext {
	
	private HypervDiscoveryItem discoveryItem;
	private HypervCluster cluster;
	private HypervHost host;
	private HypervService hypervService;
	private DateTime timestamp;
	
	public RefreshContext(HypervDiscoveryItem discoveryItem, HypervCluster cluster, HypervHost host, HypervService hypervService, DateTime timestamp) {
		this.discoveryItem = discoveryItem;
		this.cluster = cluster;
		this.host = host;
		this.hypervService = hypervService;
		this.timestamp = timestamp;
	}
	public HypervService getHypervService() {
		return hypervService;
	}
	/**
	 * True exactly when the constructor got a non-null cluster; nothing changes the cluster
	 * afterward, so the answer is fixed for the life of the context.
	 */
	public boolean isClusterMode() {
		return cluster != null;
	}
	public HypervCluster getCluster() {
		return cluster;
	}
	public HypervHost getHost() {
		return host;
	}
	/**
	 * The only mutator; it returns this so calls can chain.
	 */
	public RefreshContext setHost(HypervHost host) {
		this.host = host;
		return this;
	}
	public HypervDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}
	public DateTime getTimestamp() {
		return timestamp;
	}
	
	
}
