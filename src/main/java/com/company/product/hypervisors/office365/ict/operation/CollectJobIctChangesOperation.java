/*
 * Checks one source object of an Office 365 backup job before it runs, and records any changes
 * found on the way. doCheckSourceObjectForIct accepts only backup jobs. It runs the inherited
 * source-item update and then checkBackup, and passes both results to postprocessCheckResponse.
 * For SharePoint items, checkBackup walks the top-level site and its sub-sites through
 * checkComponentMappings, which plans accessible new sub-sites, and then reports unmatched
 * mappings as removed. The two Exchange mailbox hooks decide validity and which alarms to raise
 * for guest or unlicensed mailboxes.
 */
package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.NotSupportedGuestMailboxAlarm;
import com.company.product.services.ict.events.SharePointNewSubSiteAddedAlarm;
import com.company.product.services.ict.events.UnlicensedItemAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under an Office 365 specific bean name, so it can sit beside other
 * AbstractCollectIctChangesOperation beans.
 */
@Component("Office365CollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Lists the sub-sites under a top-level site for checkComponentMappings.
     */
    @Autowired
    SharePointService sharePointService;

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {

        // Every failure becomes an IctServiceException that wraps the cause, including the
        // FeatureNotSupportedException thrown below for non-job parents and non-backup job types.
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject so = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            // Only BACKUP jobs are checked; any other job type is rejected.
            switch (job.getType()) {
                default:
                    throw new FeatureNotSupportedException();

                case BACKUP:
                    // Java evaluates arguments left to right, so updateSourceItem runs before
                    // checkBackup, and both receive the same response.
                    List<CheckResult> checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response),
                                                                            checkBackup(reason, activity, response, so, sourceObjectParent));
                    postprocessCheckResponse(response, checkResultList);
            }

            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return Office365Constants.TYPE.class;
    }


    /**
     * Run and retry stay NEUTRAL for any item that is not a SharePoint site, so mailboxes and
     * other items are not decided here.
     */
    @Override
    protected CheckResult checkBackup(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject so, Identifiable sourceObjectParent) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        // Looks up the current inventory item for the object's source vid.
        SourceItem sourceItem = (SourceItem) InventoryUtils.get(gr, so.getSourceVid());

        if (sourceItem instanceof SharePoint) {

            Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);

            if (sourceItem == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.si.inaccessible3", so.getSourceVid());
                run = RunIctOnSourceObjectResponse.RUN.SKIP;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            } else {
                // checkComponentMappings removes from this map each entry it matches to a checked
                // site. What remains afterwards are mappings that matched no checked site, and
                // these are reported through a VmMappingsRemovedEvent.
                Map<String, ComponentMapping> mappingsToRemove = so.getComponentVidToMapping();
                CheckResult checkResult = checkComponentMappings(job, so, (SharePoint) sourceItem, activity, reason, mappingsToRemove, response);

                // A NEUTRAL mapping result keeps the defaults; only a decided run, such as FAIL,
                // replaces both run and retry.
                if (checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                    run = checkResult.getRun();
                    retry = checkResult.getRetry();
                }

                if (!mappingsToRemove.isEmpty())
                    response.addToModification(new VmMappingsRemovedEvent(mappingsToRemove.values()));
            }

        }

        return new CheckResult(run, retry);
    }


    /**
     * Matches the job's component mappings against the live site tree and decides whether the run
     * has anything to back up. Example: on a JOB_RUN where every matched mapping is skipped and no
     * accessible new sub-site is planned, hasValidSiteMappings stays false. A
     * VmNoMappedDisksRunAlarm is then raised and the result is FAIL with retry PROHIBITED. For any
     * other reason the same state returns NEUTRAL.
     */
    private CheckResult checkComponentMappings(Identifiable sourceObjectParent, SourceObject so, SharePoint topLevelSite, EventConstants.ACTIVITY activity, IctService.REASON reason, Map<String, ComponentMapping> mappingsToRemove, RunIctOnSourceObjectResponse response) throws Exception {
        boolean topLevelSiteAccessible = topLevelSite.isAccessible();

        boolean hasValidSiteMappings = false;
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        Map<String, ComponentMapping> currentMappings = so.getComponentVidToMapping();
        // Holds sub-sites planned in this pass, so a new grandchild can follow a new child; this
        // works only when the parent comes earlier in siteCheckList.
        List<SharePoint> plannedToAddList = new ArrayList<>();
        List<SharePoint> siteCheckList;

        // prepare sites for mapping check to remove not mapped but existing mappings
        siteCheckList = sharePointService.getByTopLevelSite(topLevelSite);
        // add the top-level site at the end of the list
        siteCheckList.add(topLevelSite);

        for (SharePoint siteCheck : siteCheckList) {
            // sites that are not found are ignored while the top-level site is accessible;
            // a new sub-site is added only if its parent site is mapped (not skipped) or planned to be added

            if (!(topLevelSiteAccessible && siteCheck.getCondition().isNotFound())) {

                ComponentMapping mapping;
                // mappings left in mappingsToRemove after the loop are reported as removed
                mapping = mappingsToRemove.remove(InventoryTypeService.toVid(siteCheck));
                // No mapping was found for this site's vid, so it may be a new sub-site.
                if (mapping == null) {
                    SharePoint parentSite = siteCheck.getParentSite();

                    // top-level site has no parent site
                    if (parentSite == null) {
                        continue;
                    }

                    ComponentMapping parentSiteMapping = currentMappings.get(InventoryTypeService.toVid(parentSite));
                    // parent site is planned to be added or has a mapping that is not skipped, so the child can be added
                    if (plannedToAddList.contains(parentSite) || (parentSiteMapping != null && !parentSiteMapping.isSkipped())) {
                        // site has no mapping in the Job yet
                        if (siteCheck.isAccessible()) {
                            plannedToAddList.add(siteCheck);
                            // Planned sites are announced as SharePointNewSubSiteAddedAlarm
                            // modifications on the response, not raised as alarms here.
                            response.addToModification(new SharePointNewSubSiteAddedAlarm(job, InventoryTypeService.toVid(siteCheck), parentSite));
                            // An accessible new sub-site counts as content, so a run whose only
                            // valid content is newly found sites still passes.
                            hasValidSiteMappings = true;
                        }
                    }
                }
                // A matched mapping that is not skipped makes the job runnable; a skipped one is
                // only kept from being reported as removed.
                if (mapping != null && !mapping.isSkipped()) {
                    hasValidSiteMappings = true;
                }
            }
        }

        if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidSiteMappings) {
            alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job, topLevelSite, eventRenderingService.describe(activity, CommonConstants.HvType.OFFICE365, so.getSourceVid())));
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        }

        return new CheckResult(run, retry);
    }

    /**
     * Raises alarms only for Exchange mailboxes, and the two checks are independent. A guest
     * mailbox without a licence gets both the guest alarm and the unlicensed alarm, while null or
     * any other item type raises nothing.
     */
    @Override
    protected void showInvalidSourceItemAlarm(SourceItem sourceItem, Job job, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {

        if (sourceItem != null) {
            if (sourceItem instanceof ExchangeMailbox) {
                ExchangeMailbox mb = (ExchangeMailbox) sourceItem;
                if (mb.getUserType() == ExchangeMailbox.USER_TYPE.GUEST) {
                    alerter.alarmError(EventConstants.SOURCE.ICT, new NotSupportedGuestMailboxAlarm(job, sourceItem, eventRenderingService.describe(activity, hvType)));
                }
                if (!mb.isHasLicense()) {
                    alerter.alarmError(EventConstants.SOURCE.ICT, new UnlicensedItemAlarm(job, sourceItem, eventRenderingService.describe(activity, hvType)));
                }
            }
        }
    }

    /**
     * A mailbox is valid when it is a licensed non-guest, or when it is shared, whatever its guest
     * or licence state. Null and every non-mailbox item count as valid. Example: an unlicensed
     * shared mailbox returns true, and a licensed guest mailbox that is not shared returns false.
     */
    @Override
    protected boolean isSourceItemValid(SourceItem sourceItem) {
        if (sourceItem != null) {
            if (sourceItem instanceof ExchangeMailbox) {
                ExchangeMailbox mb = (ExchangeMailbox) sourceItem;
                return (mb.getUserType() != ExchangeMailbox.USER_TYPE.GUEST && mb.isHasLicense()) ||
                        Objects.equals(mb.getMailboxType(), ExchangeMailbox.MAILBOX_TYPE.SHARED);
            }
        }
        return true;
    }
}
