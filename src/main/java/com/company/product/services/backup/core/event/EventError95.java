/*
 * Builds a persisted notification about a failed repository action that ran inside a job. The
 * constructor renders a localized title from the job name and a description from the job name, the
 * action text and the repository's vid and name. It then records the job id and the repository's
 * vid so the event can be linked to both through the JobAware and RelatedEntityAware getters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A9E9EF342E76C170142E8CCA2640002",
        id = "error95",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError95
        extends AbstractRepositoryEvent
        implements JobAware,
                   RelatedEntityAware {

    private EventJobInfo jobInfo;
    private String[] relatedVids;

    public EventError95(Identifiable br, Job job, BackupService.REPO_ACTION action) {
        // The action text is resolved once and used only in the description; the title carries
        // just the job name.
        String actionText = getDescription(action);
        setL7Title("notification.error95.title", job.getName());
        setL7Description("notification.error95.text", job.getName(), actionText, InventoryTypeService.toVid(br), br.getName());
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // The related vids hold one entry, the same vid that appears in the description.
        this.setRelatedVids(InventoryTypeService.toVid(br));
    }

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(EventJobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    // Varargs: one vid becomes a one-element array, and a call with no arguments stores an empty
    // array rather than null.
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }

}
