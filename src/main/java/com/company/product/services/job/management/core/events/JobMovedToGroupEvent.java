/*
 * Builds the job.moved.to.group event, naming the job and the group it joined. The annotation
 * allows only the INFO severity. A null new group is reported under the localized root group name.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C90509E78D1249B0178D1249B220000",
    id = "job.moved.to.group",
    supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobMovedToGroupEvent extends AbstractJobEvent {

    public JobMovedToGroupEvent(Job job, @N Group newGroup) {
        // Null means the root group. Its display name comes from Lang under common.root.group, so
        // getName is never called on null.
        String newGroupName =
                newGroup == null ? Lang.get("common.root.group") : newGroup.getName();
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.to.group.title");
        setL7Description("event.job.moved.to.group.text", job.getName(), newGroupName);
    }
}
