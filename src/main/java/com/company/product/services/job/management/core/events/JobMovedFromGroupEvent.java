/*
 * Builds the job.moved.from.group event, naming the job and the group it left. The annotation
 * allows only the INFO severity. A null old group is reported under the localized root group name.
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
    uuid = "2C90509E78D1249B0178D12603CB0001",
    id = "job.moved.from.group",
    supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class JobMovedFromGroupEvent extends AbstractJobEvent {

    public JobMovedFromGroupEvent(Job job, @N Group oldGroup) {
        // Null means the root group. Its display name is fetched from Lang with the
        // common.root.group key instead of calling getName on null.
        String oldGroupName =
                oldGroup == null ? Lang.get("common.root.group") : oldGroup.getName();
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.from.group.title");
        setL7Description("event.job.moved.from.group.text", job.getName(), oldGroupName);
    }
}
