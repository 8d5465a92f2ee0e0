/*
 * Carries a failure to create a backup repository during onboarding. The title key takes no
 * arguments, and the caller's reason string is the only argument of the description.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "2C9050823D17BEFF013D17C644670002",
        id = "br.onboard.create.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
        })
public class OnboardBackupRepositoryCreateFailedEvent
        extends AbstractEvent {
    public OnboardBackupRepositoryCreateFailedEvent(String reason) {
        setL7Title("event.br.onboard.create.failed.title");
        // The reason is passed as given, without the getReason step that
        // SavepointRemoveFailedEvent applies.
        setL7Description("event.br.onboard.create.failed.text", reason);
    }

}
