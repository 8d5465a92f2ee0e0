/*
 * Builds the event recording that a repository repair completed successfully. The description
 * holds the repository name and the prettySeconds duration. The inherited lParam gets the
 * repository id, and the parameter getters are overridden to return the inherited fields.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EB53A3021E1013A3021E1470GF5", id = "br.repair.success",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryRepairSuccessEvent extends AbstractRepositoryEvent {
    public BackupRepositoryRepairSuccessEvent(BackupRepository br, int secondsSpent) {
        // Message keys use the repair.finished prefix although the event id is br.repair.success,
        // so renaming either must keep the keys in the resource bundle unchanged.
        setL7Title("event.br.repair.finished.title");

        setL7Description("event.br.repair.finished.text",
                br.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
        // Repository id is the only parameter set here.
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        // Returns the rParam held by the parent class.
        return rParam;
    }
}
