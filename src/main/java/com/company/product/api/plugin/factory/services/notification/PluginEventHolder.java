/*
 * The handle returned by PluginEventListener.create; it carries the id, the severity and the
 * payload until post sends it.
 */
package com.company.product.api.plugin.factory.services.notification;

/**
 * A created notification, not yet posted or already posted (then it has a persisted instance).
 */
public interface PluginEventHolder {

    NotificationService.ID getId();

    NotificationService.SEVERITY getSeverity();

    Object getInstance();

    Object getPersistedInstance();

    void setPersistedInstance(Object persistedInstance);

    void post();
}
