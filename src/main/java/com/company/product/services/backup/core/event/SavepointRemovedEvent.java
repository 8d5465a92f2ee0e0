/*
 * Reports the savepoints that were actually removed from a backup object in a repository. Of the
 * planned savepoints, only those whose uuid is in actuallyRemoved are kept; their ids are
 * collected for getSpIdList and their creation times are formatted into the description. The
 * repository id and resource type uuid are exposed through ParameterAware, as in
 * SavepointRemoveFailedEvent, which reports the complement of the same filter.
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
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(
        uuid = "8A9E9EB53A2BFDD0013A2C048FF30001",
        id = "sp.removed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class SavepointRemovedEvent
        extends AbstractEvent
        implements ParameterAware {

    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    private Long lParam;
    private List<Long> spIdList;

    public SavepointRemovedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo, BackupRepository br) {
        List<String> spNames = new ArrayList<>(1);
        // Sized to actuallyRemoved; uuids in actuallyRemoved that are not among the planned
        // savepoints add nothing, so the list can end up shorter.
        spIdList = new ArrayList<>(actuallyRemoved.size());
        for (Savepoint sp : planned) {
            if (!actuallyRemoved.contains(sp.getUuid())) {
                continue;
            }
            // Ids and date labels are appended together in planned order, so the i-th id matches
            // the i-th label in the text. For example, planned A, B, C with only B removed gives
            // one id and one label.
            spIdList.add(sp.getId());
            spNames.add(RenderingUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3()));
        }
        setL7Title("event.sp.removed.title");
        setL7Description("event.sp.removed.text", StringUtils.join(spNames, ","), bo.getName(), br.getName());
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

    public List<Long> getSpIdList() {
        return spIdList;
    }

}
