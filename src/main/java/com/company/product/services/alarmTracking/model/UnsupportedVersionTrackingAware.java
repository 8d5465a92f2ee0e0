package com.company.product.services.alarmTracking.model;

import com.company.product.services.core.model.Identifiable;

/**
 * Inventory item whose unsupported-version alarm is tracked, so the alarm can be dismissed once
 * the item is supported again or gone.
 */
public interface UnsupportedVersionTrackingAware extends Identifiable {
}
