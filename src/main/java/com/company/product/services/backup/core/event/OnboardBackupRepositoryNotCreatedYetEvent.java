/*
 * Tells that onboarding has not created a backup repository yet. The title is fixed, and the
 * caller's reason is the only argument of the localized description.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EEE3FA99B8B013FA99B8B750000",
        id = "br.onboard.not.created.yet",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
        })
public class OnboardBackupRepositoryNotCreatedYetEvent
        extends AbstractEvent {
    // No repository id or parameters are recorded; only the reason text describes the case.
    public OnboardBackupRepositoryNotCreatedYetEvent(String reason) {
        setL7Title("event.br.onboard.not.created.yet.title");
        setL7Description("event.br.onboard.not.created.yet.text", reason);
    }

}
