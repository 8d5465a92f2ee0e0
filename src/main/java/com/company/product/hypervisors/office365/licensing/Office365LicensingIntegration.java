/*
 * Supplies the Office 365 side of shared licensing, where the licensed units are the licensed unit
 * identifiers of the inventory items a job protects. getJobObjectSourceInfo walks the job's
 * objects inside an inventory read and collects those identifiers into a map through addToMap.
 * Both checkLimitedItemUsage and addJobState start from that collection. The first compares the
 * collected users against the request's Office 365 user limit, and the second registers them with
 * the licensed-units service. updateDescription builds a readable label for one licensed unit from
 * the inventory items it protects, and it reports failures to the alerter rather than throwing
 * them.
 */
package com.company.product.hypervisors.office365.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("deprecation")
@Component
public class Office365LicensingIntegration extends AbstractSharedLicensingIntegration {

	@Autowired
	private ExchangeMailboxService exchangeMailboxService;
	
	@Override
	public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
		// Any throwable from the inventory read or the limit check is wrapped in a
		// LicensingIntegrationException, so callers see a single checked exception type.
		try {
			Job job = request.getJob();
			JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
			List<LicensedUnitIdentifier> jobOffice365UserSources = jobSources.getSourceItems();
			LicensingJobStatus.LIMIT_STATE limitState = determineOffice365UserLimitViolationState(request, jobOffice365UserSources);
			// Only the sixth unit list, which holds the collected users, and the limit state carry
			// data here; every other list is empty, and the socket state is passed through from
			// the request unchanged.
			return new CheckLimitedItemUsageResponse(Collections.emptyList(), Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
					jobOffice365UserSources, Collections.emptyList(),  Collections.emptyList(), request.getSocketState(), limitState);
		} catch (Throwable t) {
			throw new LicensingIntegrationException(t);
		}
	}

	@Override
	public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
		// Its values become the response's source items, so the returned list follows HashMap
		// iteration order, not the order of the job's objects.
		Map<String, LicensedUnitIdentifier> userMap = new HashMap<>();
		// The job is reattached inside the read so that its objects and component mappings can be
		// walked within that same inventory read.
		gr.read(() -> {
			Job job = gr.reattach(outerJob);
			for (JobObject jo : job.getObjects()) {
				String sourceVid = jo.getSourceVid();
				// A site object is not looked up directly; each normal component mapping's source
				// item supplies the identifiers instead, and the continue below skips the direct
				// lookup.
				if (InventoryTypeService.isSite(sourceVid)) {
					for (ComponentMapping componentMapping : jo.getComponentMappings()) {
						if (componentMapping.isNormal()) {
							O365Item o365Item = (O365Item) InventoryUtils.get(gr, componentMapping.getSourceVid());
							// Items missing from inventory, or carrying no licensed unit
							// identifiers, add nothing; the same rule applies to the direct lookup
							// below.
							if (o365Item == null || !CollectionUtils.isNotNullAndNotEmpty(o365Item.getLicensedUnitIdentifiers())) {
								continue;
							}
							addToMap(userMap, o365Item.getLicensedUnitIdentifiers());
						}
					}
					continue;
				}
				O365Item o365Item = (O365Item) InventoryUtils.get(gr, sourceVid);
				if (o365Item == null || !CollectionUtils.isNotNullAndNotEmpty(o365Item.getLicensedUnitIdentifiers())) {
					continue;
				}
				addToMap(userMap, o365Item.getLicensedUnitIdentifiers());
			}
		});
		// Only user identifiers are reported: the second list is empty and the third argument is
		// null.
		return new JobObjectSourceInfoResponse(new ArrayList<>(userMap.values()), Collections.emptyList(), null);
	}

	/**
	 * With no limit in the request, the job counts as within limits; otherwise the licensed-units
	 * service decides, and the shared determineVmLimitViolationState turns that result into a
	 * LIMIT_STATE for the Office 365 user unit type.
	 */
	private LicensingJobStatus.LIMIT_STATE determineOffice365UserLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobOffice365UserSources) {
		Integer maxCount = request.getOffice365UserLimit();
		// The null check short-circuits, so the service is not consulted at all when no limit is
		// set.
		boolean isJobLimits = maxCount == null || licensedUnitsManagementService.isJobInOffice365UserLimits(maxCount, request.getJob(), jobOffice365UserSources);
		return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.OFFICE365_USERS, maxCount, isJobLimits);
	}

	/**
	 * Recomputes the job's users the same way the limit check does and registers them under the
	 * job id and hypervisor type; exceptions from the inventory read propagate to the caller.
	 */
	@Override
	public void addJobState(Job job) throws Exception {
		JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
		List<LicensedUnitIdentifier> jobOffice365UserSources = jobSources.getSourceItems();
		AddJobStateRequest request = new AddJobStateRequest(job.getId(), job.getHvType(), jobOffice365UserSources);
		licensedUnitsManagementService.addJobState(request);
	}

	@Override
	public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
		LicensingConstants.PROPERTY property;
		// Only the two can-create property classes map to Office 365 properties; any other class
		// is rejected with FeatureNotSupportedException.
		switch (propertyClass) {
			case JOB_CAN_CREATE_FOR_HYPERVISOR:
				property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_OFFICE365;
				break;
			case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
				property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
		}
		return property;
	}

	@Override
	public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
		return AllocationInfo.UNIT_TYPE.OFFICE365_USERS;
	}

	/**
	 * The description has the form accountName > username (display names of the protected location
	 * types, joined by commas); it is set only if every step inside the read succeeds.
	 */
	@Override
	public void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier) {
		try {
			gr.read(() -> {
				String mailboxVid = null;
				String oneDriveVid = null;
				String teamVid = null;
				String sharePointVid = null;
				// Each type keeps at most one vid, so when several vids of one type are protected,
				// the last one wins; vids matching none of the four types are ignored.
				for (String vid : licensedUnitIdentifier.getProtectedVids()) {
					if (InventoryTypeService.isMailbox(vid)) {
						mailboxVid = vid;
					} else if (InventoryTypeService.isDrive(vid)) {
						oneDriveVid = vid;
					} else if (InventoryTypeService.isSite(vid)) {
						sharePointVid = vid;
					} else if (InventoryTypeService.isTeam(vid)) {
						teamVid = vid;
					}
				}
				
				// Both names stay empty when no typed vid was found, yet a description is still
				// built and set.
				String accountName = "";
				String username = "";
				// The first present type, in the order mailbox, drive, site, team, supplies the
				// user name, and that item's discovery item supplies the account name.
				if (mailboxVid != null) {
					ExchangeMailbox mailbox = (ExchangeMailbox) InventoryUtils.getExisting(gr, mailboxVid);
					username = mailbox.getName();
					accountName = mailbox.getDiscoveryItem().getName();
				} else if (oneDriveVid != null) {
					OneDrive oneDrive = (OneDrive) InventoryUtils.getExisting(gr, oneDriveVid);
					username = oneDrive.getOwnerName();
					accountName = oneDrive.getDiscoveryItem().getName();
				} else if (sharePointVid != null) {
					SharePoint sharePoint = (SharePoint) InventoryUtils.getExisting(gr, sharePointVid);
					ExchangeMailbox mailbox = null;
					// A site has no owner name here, so the user is looked up as a mailbox by the
					// unit's identifier within the site's discovery item; a lookup failure is
					// alerted, not thrown.
					try {
						mailbox = exchangeMailboxService.getByDiscoveryItemAndGuid(sharePoint.getDiscoveryItem(), licensedUnitIdentifier.getIdentifier());
					} catch (Office365DiscoveryServiceException e1) {
						alerter.error(e1);
					}
					if (mailbox != null) {
						username = mailbox.getName();
					} else {
						username = licensedUnitIdentifier.getIdentifier();
					}
					accountName = sharePoint.getDiscoveryItem().getName();
				} else if (teamVid != null) {
					Team team = (Team) InventoryUtils.getExisting(gr, teamVid);
					// Uses the same mailbox lookup and identifier fallback as the site branch,
					// this time within the team's discovery item.
					ExchangeMailbox mailbox = null;
					try {
						mailbox = exchangeMailboxService.getByDiscoveryItemAndGuid(team.getDiscoveryItem(), licensedUnitIdentifier.getIdentifier());
					} catch (Office365DiscoveryServiceException e1) {
						alerter.error(e1);
					}
					if (mailbox != null) {
						username = mailbox.getName();
					} else {
						username = licensedUnitIdentifier.getIdentifier();
					}
					accountName = team.getDiscoveryItem().getName();
				}
				// Unlike the name selection, every present type contributes here, always in the
				// fixed order mailbox, drive, site, team.
				List<String> protectedLocations = new ArrayList<>();
				if (mailboxVid != null) {
					protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(mailboxVid).getDisplayName());
				}
				if (oneDriveVid != null) {
					protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(oneDriveVid).getDisplayName());
				}
				if (sharePointVid != null) {
					protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(sharePointVid).getDisplayName());
				}
				if (teamVid != null) {
					protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(teamVid).getDisplayName());
				}
				String description = accountName + " > " + username + " (" + StringUtils.join(protectedLocations, ", ") + ")";
				licensedUnitIdentifier.setDescription(description);
			});
		} catch (Exception e) {
			alerter.error(e);
		}
	}
}
