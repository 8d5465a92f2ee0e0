/*
 * Takes a session id from the plugin as a plain string.
 */
package com.company.product.api.plugin.features.job.model.listeners;

public interface JobSessionListener {

    void reportSessionId(String sessionId);
}
