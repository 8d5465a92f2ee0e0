/*
 * Capacity and allocated size, both in kilobytes and nullable.
 */
package com.company.product.services.hypervisor.interfaces;

public interface HasSize {
    Long getCapacityKb();
    Long getAllocatedKb();
}
