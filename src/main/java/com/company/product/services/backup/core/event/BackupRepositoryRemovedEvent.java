/*
 * Builds the event reporting that a backup repository was removed. It takes plain id, uuid and
 * name values rather than a BackupRepository. The description combines the name with text chosen
 * from whether destruction and detachment were requested and whether each took place. It is not
 * ParameterAware; the id and uuid are exposed through their own getters instead.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E870000", id = "br.removed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient = false)
public class BackupRepositoryRemovedEvent extends AbstractEvent {
    private Long backupRepositoryId;
    private String backupRepositoryUuid;

    // Receives the repository's values instead of the object, so callers can build the event from
    // stored data after the removal.
    public BackupRepositoryRemovedEvent(Long id, String uuid, String name, boolean destroyRequested, boolean wasDestroyed, boolean detachRequested, boolean wasDetached) {
        this.backupRepositoryId = id;
        this.backupRepositoryUuid = uuid;
        setL7Title("event.br.removed.title");

        // The second argument picks text.1 when destruction was requested and happened, text.3
        // when it was requested but did not happen, and text.2 when it was not requested, ignoring
        // wasDestroyed. The third is text.4 or text.5 by wasDetached when detachment was
        // requested, else the empty string. Example: destroyRequested true, wasDestroyed false,
        // detachRequested false gives name, text.3, "".
        setL7Description("event.br.removed.text",
                name,
                destroyRequested ? Lang.get(wasDestroyed ? "event.br.removed.text.1" : "event.br.removed.text.3") : Lang.get("event.br.removed.text.2"),
                detachRequested ? (Lang.get(wasDetached ? "event.br.removed.text.4" : "event.br.removed.text.5")) : ""
        );
    }

    public Long getBackupRepositoryId() {
        return backupRepositoryId;
    }

    public String getBackupRepositoryUuid() {
        return backupRepositoryUuid;
    }
}
