/*
 * Builds a repository event for a repository detached while a job runs. It holds its own job info
 * and related ids to satisfy JobAware and RelatedEntityAware. The constructor maps the repository
 * detach reason onto the tape-model reason enum by constant name and turns that into localized
 * text through getDescription. It then puts this text, with the repository id and name, into the
 * description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EF43EE5708A013EE580801F0003", id = "error43", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError43 extends AbstractRepositoryEvent implements JobAware, RelatedEntityAware {

    // This field is stored here for JobAware and is set from the constructor.
    private EventJobInfo jobInfo;
    // This is the varargs array as given; the constructor stores the VM id first and the
    // repository id second.
    private String[] relatedVids;

    public EventError43(Job job, Identifiable sourceVm, BackupRepository repo, JobTypeDescriptor type, StateInfo.DETACH_REASON reason) {
        // valueOf throws IllegalArgumentException if the tape enum lacks the constant, and a null
        // reason fails on name(). Because this runs first, any such failure, or one from
        // getDescription, happens before any field is set.
        String descrText = getDescription(com.company.product.services.tape.device.core.model.StateInfo.DETACH_REASON.valueOf(reason.name()));

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repo));

        setL7Title("notification.error43.title", type.getName(true), sourceVm.getName(), type.getSourceObject(false));
        setL7Description("notification.error43.text", InventoryTypeService.toVid(repo), repo.getName(), descrText);
    }

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void setJobInfo(EventJobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... vids) {
        this.relatedVids = vids;
    }

    // Maps four reasons to localized strings through Lang; for example, AUTO yields the text under
    // services.backup.action.auto. Any other constant throws FeatureNotSupportedException instead
    // of returning null, and a null reason throws NullPointerException at the switch.
    public String getDescription(com.company.product.services.tape.device.core.model.StateInfo.DETACH_REASON reason) {
        String result;
        switch (reason) {
            case USER:
                result = Lang.get("services.backup.action.user");
                break;
            case AUTO:
                result = Lang.get("services.backup.action.auto");
                break;
            case TENANT_DISABLE:
                result = Lang.get("services.backup.action.tenant");
                break;
            case EXPORT_SYSTEM:
                result = Lang.get("services.backup.action.exportsystem");
                break;
            default:
                throw new FeatureNotSupportedException();

        }

        return result;

    }

}
