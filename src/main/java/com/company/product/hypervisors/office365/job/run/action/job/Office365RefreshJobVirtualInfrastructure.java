/*
 * Job-level action that refreshes inventory data for every source item the job's objects point to,
 * then checks whether the job's SharePoint members would push licensed user usage past the allowed
 * count. run gathers the items, hands them to the discovery service with a stop listener tied to
 * the run context, and then runs the license check. Both collectors read the job inside a
 * gr.readAndReturn closure after reattaching it. Certificate errors and a license shortfall end
 * the run as failed, while any other error in the refresh or the check is only logged and the run
 * goes on.
 */
package com.company.product.hypervisors.office365.job.run.action.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError322;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError357;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError359;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(Office365RefreshJobVirtualInfrastructure.BEAN_NAME)
@Scope("prototype")
public class Office365RefreshJobVirtualInfrastructure extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "Office365RefreshJobVirtualInfrastructure";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private LicensingService licensingService;

    /**
     * Returns skipped when the job service asks for it. Otherwise the result is stopped or
     * succeeded, unless a certificate error, a license shortfall or an error outside the inner try
     * makes it failed.
     */
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            if (jobService.shouldSkipInfrastructureRefresh())
                return RunJobActionResponse.skipped();

            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Gathered outside the inner try, so a failure here lands in the outer catch and fails
            // the run without retry.
            Collection<SourceItem> sourceItems = collectUsedSourceItems(job);

            // The listener asks the run context on every check, so a stop requested during the
            // refresh is visible to the discovery service.
            StopListener stopListener = createStopListener(jobRunContext);
            try {
                hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(sourceItems, stopListener));

                // Runs only after the refresh returned without throwing; an exception from this
                // check falls into the catch below and is only logged.
                if (isExceedTotalAllocatedUsers(job)) {
                    BrandingResolver brandingResolver = new BrandingResolver();
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError322(job, brandingResolver));
                    // Marked not retryable, while the certificate failures below keep whatever
                    // retry flag failed(e) sets.
                    return RunJobActionResponse
                            .failed(Lang.get("office365.services.jobrunner.job.action.refresh.source.item.insufficient.licenses"))
                            .setCanRetry(false);
                }
            } catch (Exception e) {
                // The root cause is tested so that a certificate error wrapped in other exceptions
                // is still recognised.
                Throwable rootCause = Utils.getRootCause(e);
                // Expired is checked before invalid; each raises its own alarm event and fails
                // with the original exception.
                if (Office365Utils.isCertificateExpiredException(rootCause)) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError357(job));
                    return RunJobActionResponse.failed(e);
                }
                if (Office365Utils.isCertificateInvalidException(rootCause)) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError359(job));
                    return RunJobActionResponse.failed(e);
                }
                // Any other error is logged and swallowed, so control falls through to the
                // stopped/succeeded result below.
                alerter.error(e);
            }

            // Read after the refresh, so a stop requested during it yields stopped rather than
            // succeeded.
            return jobRunContext.isStopped()
                    ? RunJobActionResponse.stopped()
                    : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Catches everything not handled above, including Errors, and fails without retry.
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Retrieves other members of sharepoint and check if the licenses are sufficient
     *
     * @return true if the available licenses are not sufficient
     */
    private boolean isExceedTotalAllocatedUsers(Job job) throws Exception {
        Collection<SharePoint> sharePoints = collectSelectedSharePoints(job);
        // With no selected SharePoints the licensing service is never queried.
        if (sharePoints.isEmpty())
            return false;

        ExtendedLicenseInfoResponse extendedLicenseInfoResponse = licensingService.getExtendedLicenseInfo();
        Integer totalAllocatedOffice365UserUnits = (Integer) extendedLicenseInfoResponse.getLicenseProperties().get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT);
        // Without a user-count property in the license there is no limit to compare against, so
        // the check passes.
        if (null == totalAllocatedOffice365UserUnits)
            return false;

        ResourceUsageDetailsResponse resourceUsageDetailsResponse = licensingService.getResourceUsageDetails(null, null);
        Collection<String> usedOffice365Users = resourceUsageDetailsResponse.getUsedOffice365Users();

        // A set, so a member of several SharePoints is counted once, going by
        // LicensedUnitIdentifier equality.
        Set<LicensedUnitIdentifier> sharePointMembersInJob = new HashSet<>();
        int currentOffice365UserCount = usedOffice365Users.size();
        for (SharePoint sharePoint : sharePoints) {
            sharePointMembersInJob.addAll(sharePoint.getLicensedUnitIdentifiers());
        }
        for (LicensedUnitIdentifier member : sharePointMembersInJob) {
            // Members are matched to used users by UUID string. For example, with a limit of 100,
            // 98 used users and members {a, b, c} where a is already used, the count is 98 + 2 =
            // 100.
            if (!usedOffice365Users.contains(member.toUuid())) {
                currentOffice365UserCount += 1;
                alerter.l7info(Options.prefixedBy(job), "office365.services.jobrunner.job.action.refresh.source.new.member",
                        member.toUuid());
            }
        }
        // Strictly greater, so reaching the limit exactly still passes; in the example above a
        // fourth new member gives 101 and the check fails.
        return currentOffice365UserCount > totalAllocatedOffice365UserUnits;
    }

    /**
     * Collects the source items referenced by the job objects.
     */
    private Collection<SourceItem> collectUsedSourceItems(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                // The job passed in is reattached inside the closure before its objects are read.
                Job job = gr.reattach(initialJob);

                Map<String, SourceItem> sourceItemMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    // The map removes duplicate vids, but a vid that resolved to null is never
                    // stored, so it is resolved again each time another job object repeats it.
                    if (!sourceItemMap.containsKey(sourceVid)) {
                        SourceItem sourceItem = resolveSourceItem(sourceVid);
                        if (sourceItem != null)
                            sourceItemMap.put(sourceVid, sourceItem);
                    }
                }
                // Returns the map's values view, ordered by HashMap iteration rather than by job
                // object.
                return (T) sourceItemMap.values();
            }
        });
    }

    /**
     * Collects the sharepoints mapped to the site objects of the job.
     */
    private Collection<SharePoint> collectSelectedSharePoints(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);

                Map<String, SharePoint> sharePointMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    // Only site job objects contribute, and of their component mappings only the
                    // normal ones.
                    if (InventoryTypeService.isSite(sourceVid)) {
                        for (ComponentMapping componentMapping : jo.getComponentMappings()) {
                            if (componentMapping.isNormal() &&
                                    !sharePointMap.containsKey(componentMapping.getSourceVid())) {

                                SharePoint sharePoint = InventoryUtils.get(gr, componentMapping.getSourceVid());
                                // A mapping whose vid has no inventory entry is skipped rather
                                // than failing the check.
                                if (sharePoint == null)
                                    continue;

                                sharePointMap.put(componentMapping.getSourceVid(), sharePoint);
                            }
                        }
                    }
                }
                return (T) sharePointMap.values();
            }
        });
    }

    /**
     * Resolves the source item for the given vid; null if the vid is invalid or not found.
     */
    private SourceItem resolveSourceItem(String sourceVid) {
        // An invalid vid is rejected before the inventory lookup and yields null, just as an
        // unknown vid does.
        SourceItem sourceItem = null;

        if (ValidationUtils.isValidVid(sourceVid)) {
            sourceItem = InventoryUtils.get(gr, sourceVid);
        }

        return sourceItem;
    }

    private StopListener createStopListener(final JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                // Delegates on every call instead of caching, so the answer follows stop requests
                // as they happen.
                return jobRunContext.isStopped();
            }
        };
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight of 1, whatever the job size.
        return 1;
    }

}
