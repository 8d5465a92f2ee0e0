/*
 * Contract behind plugin event listeners: createEvent turns a request into a holder, and post and
 * dismiss act on that holder, each step taking its own request type as AbstractPluginEventListener
 * builds them.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;

public interface PluginEventIntegration {

  PluginEventHolder createEvent(CreateEventRequest request);

  void post(PostEventRequest request);

  void dismiss(DismissEventRequest request);

}
