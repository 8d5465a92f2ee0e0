/*
 * Adds job context to the base event: an EventJobInfo and the identifiers of related entities,
 * both set after construction. Two helper methods produce localized text for the parent of the
 * event's source. They choose the site recovery action when one is given and fall back to the job
 * otherwise. toString adds the job info to the fields the base class prints.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

public abstract class AbstractJobEvent extends AbstractEvent implements JobAware, RelatedEntityAware {
    private EventJobInfo jobInfo;
    private String[] relatedVids;

    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(EventJobInfo info) {
        jobInfo = info;
    }

    public String[] getRelatedVids() {
        return relatedVids;
    }

    /**
     * A varargs call made with an existing array stores that same array, so later changes to it
     * show through getRelatedVids.
     */
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }

    /**
     * Action positions are shown one-based, so a position of 0 is printed as 1 next to the action
     * name. Without an action, the job's identifier and name are used, so job must be non-null on
     * that path.
     */
    protected String getSourceParentDescription(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        if (siteRecoveryAction != null) {
            int actionPosition = siteRecoveryAction.getPosition().intValue() + 1;
            return Lang.get("notification.source.parent.description.action", actionPosition, siteRecoveryAction.getName());
        } else {
            return Lang.get("notification.source.parent.description.job", InventoryTypeService.toVid(job), job.getName());
        }
    }

    /**
     * Only a non-null action selects the action type label. Every other case, including a null
     * job, returns the job type label.
     */
    protected String getSourceParentTypeName(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        if (siteRecoveryAction != null) {
            return Lang.get("notification.source.parent.type.action");
        } else if (job != null) {
            return Lang.get("notification.source.parent.type.job");
        } else {
            return Lang.get("notification.source.parent.type.job");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "jobInfo='" + jobInfo + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }
}
