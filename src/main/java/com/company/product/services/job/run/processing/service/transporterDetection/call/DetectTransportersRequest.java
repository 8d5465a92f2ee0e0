/*
 * Request for transporter detection: the job, an optional site recovery action, the source
 * objects, the hv type and the activity. Every setter returns this, so a request can be built in
 * one chained expression. The class extends AbstractStoppableRequest, and getOptions picks which
 * job options apply.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class DetectTransportersRequest extends AbstractStoppableRequest {
    private Job job;
    private SiteRecoveryAction siteRecoveryAction;
    /**
     * The wildcard accepts a list of any SourceObject subtype, but nothing can be added through
     * this reference.
     */
    private List<? extends SourceObject> sourceObjects;
    private CommonConstants.HvType hvType;
    private EventConstants.ACTIVITY activity;

    public Job getJob() {
        return job;
    }

    public DetectTransportersRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryAction() {
        return siteRecoveryAction;
    }

    public DetectTransportersRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        this.siteRecoveryAction = siteRecoveryAction;
        return this;
    }

    public List<? extends SourceObject> getSourceObjects() {
        return sourceObjects;
    }

    public DetectTransportersRequest setSourceObjects(List<? extends SourceObject> sourceObjects) {
        this.sourceObjects = sourceObjects;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public DetectTransportersRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public DetectTransportersRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    /**
     * The action's options win only when both the action and its options are non-null; otherwise
     * the job's options are used. Example: an action whose options are null falls back to
     * getJob().getJobOptions(). With no usable action and no job set, the call throws
     * NullPointerException.
     */
    public JobOptions getOptions(){
        if(getSiteRecoveryAction() != null && getSiteRecoveryAction().getOptions() != null){
            return getSiteRecoveryAction().getOptions();
        } else {
            return getJob().getJobOptions();
        }
    }
}
