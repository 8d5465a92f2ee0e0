/*
 * Adjusts the inherited plugin notification handling for AWS by remapping a few notification IDs
 * and supplying one localized learn-more text.
 */
package com.company.product.hypervisors.aws.event;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class AwsPluginEventIntegration extends AbstractPluginEventIntegration
{
    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id)
    {
        // Three IDs are swapped for their AWS-specific counterparts, for example error17 becomes
        // error177. Every other ID is returned unchanged.
        switch (id)
        {
            case error17: return NotificationService.ID.error177;
            case error18: return NotificationService.ID.error188;
            case error324: return NotificationService.ID.error325;
            default: return id;
        }
    }

    @Override
    protected String getLearnMoreLink(NotificationService.ID id)
    {
        // Only error164 gets an AWS learn-more string. Every other ID yields null.
        switch (id)
        {
            case error164: return Lang.get("notification.error164.text.aws.learn.more");
            default: return null;
        }
    }
}
