/*
 * Lets callers reach the owning datacenter of clusters, datastores and hosts alike.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

/**
 * An inventory object that belongs to one datacenter.
 */
public interface DatacenterAware {

    Datacenter getDatacenter();
}
