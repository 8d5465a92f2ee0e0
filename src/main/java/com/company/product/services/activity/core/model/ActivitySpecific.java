/*
 * Marker interface for per-type activity details; it adds nothing to Identifiable, and
 * ActivityTape implements it.
 */
package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;

public interface ActivitySpecific extends Identifiable {
}
