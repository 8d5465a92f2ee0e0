/*
 * Reports savepoints that were planned for removal but not removed. The constructor keeps only the
 * planned savepoints whose uuid is absent from actuallyRemoved and joins those uuids into the
 * description, along with the backup object name, the repository name and a reason. The repository
 * id and the resource type uuid are exposed through ParameterAware.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(
        uuid = "8A9E9EF03F18B070013F1A30C8570002",
        id = "sp.remove.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class SavepointRemoveFailedEvent
        extends AbstractEvent
        implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public SavepointRemoveFailedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo, BackupRepository br,
                                      String reason) {
        List<String> spNames = new ArrayList<>(1);
        for (Savepoint sp : planned) {
            // Filters by uuid: with planned A, B, C and actuallyRemoved {B}, the loop keeps A and
            // C, and the text lists "A,C". If everything was removed, the list is empty.
            if (actuallyRemoved.contains(sp.getUuid())) {
                continue;
            }
            spNames.add(sp.getUuid());
        }
        setL7Title("event.sp.remove.failed.title");
        // Unlike the removed event, failures are listed by uuid rather than by creation date, and
        // the reason goes through the inherited getReason.
        setL7Description("event.sp.remove.failed.text", StringUtils.join(spNames, ","), bo.getName(), br.getName(), getReason(reason));
        this.lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
