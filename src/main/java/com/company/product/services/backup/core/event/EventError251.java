/*
 * Builds a critical error event for a backup repository. It puts the desired name in the title and
 * picks one of two description keys by the hasImmutableSavepoint flag.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
    uuid = "8A9E9EF23GO8C63D01HOE6CF6CBF0250",
    id = "error251",
    isTransient = false,
    isCritical = true,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventError251 extends AbstractRepositoryEvent {
    public EventError251(BackupRepository br, boolean hasImmutableSavepoint) {
        setL7Title("notification.error251.title", br.getNameDesired());
        // true selects the immutable variant of the text and false the plain one. The desired name
        // is passed to either.
        setL7Description(hasImmutableSavepoint ? "notification.error251.text.immutable" : "notification.error251.text", br.getNameDesired());
        lParam = br.getId();
    }

}
