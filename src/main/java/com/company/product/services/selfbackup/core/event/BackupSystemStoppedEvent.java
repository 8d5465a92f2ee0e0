/*
 * Builds the event for a self-backup that was stopped. It records the process UUID and the target
 * repositories and is persisted rather than transient. The description reports how many targets
 * there were and how long the run took.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(
        uuid = "BA01AF7EAC754F1780A76F94299BFE9B",
        id = "sbk.backup.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class BackupSystemStoppedEvent extends AbstractEvent {
    private String processUuid;
    private List<BackupRepository> targets;

    // Unlike the finished event, the description gets the number of targets through targets.size()
    // rather than their names, so a null list throws NullPointerException here. For example, three
    // repositories and 90 seconds pass 3 and prettySeconds(90).
    public BackupSystemStoppedEvent(String processUuid, List<BackupRepository> targets, int secondsSpent) {
        this.processUuid = processUuid;
        this.targets = targets;
        this.setL7Title("selfbackup.event.stopped.title");
        this.setL7Description("selfbackup.event.stopped.text",
                targets.size(),
                RenderingUtils.prettySeconds(secondsSpent));
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }
}
