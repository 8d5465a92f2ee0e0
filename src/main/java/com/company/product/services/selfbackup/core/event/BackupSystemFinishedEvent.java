/*
 * Builds the event for a finished self-backup. It records the process UUID and the repositories
 * that were backed up, and it is persisted rather than transient. The description shows the target
 * names and the time spent.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(
        uuid = "1C19E85A4FE24B1999C21009BA2EE97E",
        id = "sbk.backup.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class BackupSystemFinishedEvent extends AbstractEvent {
    private String processUuid;
    // The field is assigned the caller's list directly, so the getter returns that same list
    // object.
    private List<BackupRepository> targets;

    // The description gets two arguments: the target names joined by CommonUtils.toNamesString,
    // then the duration formatted from secondsSpent. For example, two repositories and 3600
    // seconds give their names and prettySeconds(3600), in that order.
    public BackupSystemFinishedEvent(String processUuid, List<BackupRepository> targets, int secondsSpent) {
        this.processUuid = processUuid;
        this.targets = targets;
        this.setL7Title("selfbackup.event.finished.title");
        this.setL7Description("selfbackup.event.finished.text",
                CommonUtils.toNamesString(targets),
                RenderingUtils.prettySeconds(secondsSpent));
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }
}
