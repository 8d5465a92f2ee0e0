/*
 * Announces that onboarding created a backup repository. Both the title and description keys take
 * no arguments, so the text is the same for every repository, and listeners get the repository
 * itself through getBackupRepository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "2C9050823D17BEFF013D17BF26660001",
        id = "br.onboard.created",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
        })
public class OnboardBackupRepositoryCreatedEvent
        extends AbstractEvent {

    // Holds the reference passed to the constructor; it is set only there and never replaced.
    private BackupRepository backupRepository;

    public OnboardBackupRepositoryCreatedEvent(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        setL7Title("event.br.onboard.created.title");
        setL7Description("event.br.onboard.created.text");
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }
}
