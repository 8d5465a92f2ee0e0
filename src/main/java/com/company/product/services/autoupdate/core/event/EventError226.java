/*
 * Error event tied to one backup repository. The title carries the repository name, lParam holds
 * its id, and rParam holds the backup-repository resource type uuid. Both are exposed through the
 * ParameterAware getters.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "0E65EDEFC9964DACABAA19BF54F6BD66",
        id = "error226",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError226 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is computed once when the class loads and is the same for every instance.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    // The repository must be non-null, since its name and id are read here.
    public EventError226(BackupRepository br) {
        setL7Title("notification.error226.title", br.getName());
        setL7Description("notification.error226.text");
        this.lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }
    
    public Long getRParam() {
        return rParam;
    }
}
