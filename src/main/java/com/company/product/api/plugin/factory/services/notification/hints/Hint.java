package com.company.product.api.plugin.factory.services.notification.hints;

/**
 * Extra detail attached to a notification or to a reported object.
 */
public interface Hint {
}
