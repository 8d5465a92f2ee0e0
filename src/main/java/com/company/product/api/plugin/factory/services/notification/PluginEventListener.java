/*
 * Builds a PluginEventHolder from an ID, an optional exception and any hints. The plugin then
 * hands that holder back, either to post or to dismiss.
 */
package com.company.product.api.plugin.factory.services.notification;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

/**
 * Handed to a plugin with each call; turns the plugin's notifications into host events.
 */
public interface PluginEventListener {

    PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints);

    PluginEventHolder create(NotificationService.ID id, Hint... hints);

    void post(PluginEventHolder holder);

    void dismiss(PluginEventHolder holder);
}
