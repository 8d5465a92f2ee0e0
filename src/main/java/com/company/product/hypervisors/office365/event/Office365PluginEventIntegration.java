/*
 * Supplies Office 365 specific "learn more" text for notifications to the shared plugin event
 * integration.
 */
package com.company.product.hypervisors.office365.event;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class Office365PluginEventIntegration extends AbstractPluginEventIntegration {

    @Override
    protected String getLearnMoreLink (final NotificationService.ID id) {
        // Only error18 has Office 365 text; every other id yields null.
        switch (id) {
            case error18:
                return Lang.get("notification.error18.text.office365.learn.more");

            default:
                return null;
        }
    }

}
