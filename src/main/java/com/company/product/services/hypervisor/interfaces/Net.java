/*
 * Marker for an identifiable network.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;

public interface Net extends Identifiable {

}
