/*
 * Lets callers reach an item's vCenter without knowing its concrete type.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * An inventory item that lives on one of the vCenters behind a vCloud Director.
 */
public interface VirtualCenterAware {

    VirtualCenter getVirtualCenter();
}
