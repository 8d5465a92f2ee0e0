/*
 * Gathers every input needed to select and lock a source and a target transporter. This covers an
 * earlier detection response and a load result, plus the source object or objects with their info.
 * It also holds the job and optional site recovery action, the activity, a lock flag for each
 * side, and a disk count. The rest are the job and hv types, optional preferred options, and a
 * source tape cartridge with its transporter. Every setter returns this for chaining, and
 * getOptions resolves which JobOptions apply by a fixed order of precedence.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class SelectAndLockTransportersRequest extends AbstractStoppableRequest {
    /**
     * Stored only as an input here; this class neither reads nor checks it, so it may be null when
     * no detection was done beforehand.
     */
    private TransporterDetectionResponse transporterDetectionResponse;
    private LoadResult transporterLoadResult;

    private SourceObjectInfo srcInfo;
    /**
     * Both a single source object and a list of them are kept, and nothing checks that they agree,
     * so each consumer decides which one to read.
     */
    private com.company.product.services.job.management.core.model.SourceObject sourceObject;
    private List<? extends com.company.product.services.job.management.core.model.SourceObject> sourceObjects;
    private Job job;
    private SiteRecoveryAction siteRecoveryAction;
    private EventConstants.ACTIVITY activity;

    /**
     * Both lock flags default to false until their setters are called with true.
     */
    private boolean lockSourceTransporter;
    private boolean lockTargetTransporter;
    /**
     * Defaults to 0 when never set, and no range check is made, so negative values are stored as
     * given.
     */
    private int diskCount;
    private Job.TYPE jobType;
    private CommonConstants.HvType hvType;

    /**
     * Has a setter but no getter; it is read only through getOptions, where it takes priority over
     * the other option sources.
     */
    private JobOptions preferredJobOptions;

    /**
     * The cartridge and its transporter are separate fields; setting one leaves the other
     * unchanged.
     */
    private TapeCartridge sourceCartridge;

    private TransporterHost sourceCartridgeTransporter;

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public SelectAndLockTransportersRequest setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public boolean isLockSourceTransporter() {
        return lockSourceTransporter;
    }

    public SelectAndLockTransportersRequest setLockSourceTransporter(boolean lockSourceTransporter) {
        this.lockSourceTransporter = lockSourceTransporter;
        return this;
    }

    public boolean isLockTargetTransporter() {
        return lockTargetTransporter;
    }

    public SelectAndLockTransportersRequest setLockTargetTransporter(boolean lockTargetTransporter) {
        this.lockTargetTransporter = lockTargetTransporter;
        return this;
    }

    public int getDiskCount() {
        return diskCount;
    }

    public SelectAndLockTransportersRequest setDiskCount(int diskCount) {
        this.diskCount = diskCount;
        return this;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public SelectAndLockTransportersRequest setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
        return this;
    }

    public TransporterDetectionResponse getTransporterDetectionResponse() {
        return transporterDetectionResponse;
    }

    public SelectAndLockTransportersRequest setTransporterDetectionResponse(TransporterDetectionResponse transporterDetectionResponse) {
        this.transporterDetectionResponse = transporterDetectionResponse;
        return this;
    }

    public com.company.product.services.job.management.core.model.SourceObject getSourceObject() {
        return sourceObject;
    }

    public SelectAndLockTransportersRequest setSourceObject(com.company.product.services.job.management.core.model.SourceObject sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public List<? extends com.company.product.services.job.management.core.model.SourceObject> getSourceObjects() {
        return sourceObjects;
    }

    public SelectAndLockTransportersRequest setSourceObjects(List<? extends com.company.product.services.job.management.core.model.SourceObject> sourceObjects) {
        this.sourceObjects = sourceObjects;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public SelectAndLockTransportersRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryAction() {
        return siteRecoveryAction;
    }

    public SelectAndLockTransportersRequest setSiteRecoveryAction(SiteRecoveryAction siteRecoveryAction) {
        this.siteRecoveryAction = siteRecoveryAction;
        return this;
    }

    public LoadResult getTransporterLoadResult() {
        return transporterLoadResult;
    }

    public SelectAndLockTransportersRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        this.transporterLoadResult = transporterLoadResult;
        return this;
    }

    public Job.TYPE getJobType() {
        return jobType;
    }

    public SelectAndLockTransportersRequest setJobType(Job.TYPE jobType) {
        this.jobType = jobType;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SelectAndLockTransportersRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * Returns the parent type, so a subclass chain continues with the parent's setters only.
     */
    public SelectAndLockTransportersRequest setPreferredJobOptions(JobOptions preferredJobOptions) {
        this.preferredJobOptions = preferredJobOptions;
        return this;
    }

    /**
     * Precedence runs as follows: preferredJobOptions if set, then the site recovery action's
     * options if the action and its options are both non-null, then the job's options. Example:
     * with no preferred options and an action whose options are null, the result is
     * getJob().getJobOptions(). With no job set, that final step throws NullPointerException.
     */
    public JobOptions getOptions() {
        if (preferredJobOptions != null) {
            return preferredJobOptions;
        } else if (getSiteRecoveryAction() != null && getSiteRecoveryAction().getOptions() != null) {
            return getSiteRecoveryAction().getOptions();
        } else {
            return getJob().getJobOptions();
        }
    }

    public TapeCartridge getSourceCartridge() {
        return sourceCartridge;
    }

    public SelectAndLockTransportersRequest setSourceCartridge(TapeCartridge sourceCartridge) {
        this.sourceCartridge = sourceCartridge;
        return this;
    }

    public TransporterHost getSourceCartridgeTransporter() {
        return sourceCartridgeTransporter;
    }

    public SelectAndLockTransportersRequest setSourceCartridgeTransporter(TransporterHost sourceCartridgeTransporter) {
        this.sourceCartridgeTransporter = sourceCartridgeTransporter;
        return this;
    }
}
