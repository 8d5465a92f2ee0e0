package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

/**
 * Indicates that a new SharePoint sub site was discovered under a site
 */
@EventObject(uuid = "8A9B9KD32A505A6F013A501X1F9F0207", id = "ict48", isTransient = false, unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class SharePointNewSubSiteAddedAlarm extends AbstractJobEvent implements ParameterAware {

	/** the parameter containing the simple id of the added sub site */
	private Long objectId;

	/** the parameter containing the type info of the added sub site for resolving correlations */
	private Long rParam;

	/** the vid of the newly created object */
	private String subSiteVid;

	/** indicator if the subsite was remapped on a new mapping instead of newly created */
	private boolean remapped = false;

	/** the mapping which block the creation of new sub site as there is an old copy */
	private ComponentMapping existingMapping;

	/**
	 * standard constructor with default values
	 * 
	 * @param job
	 *            the Job object this event was sent for
	 * @param subSiteVid
	 *            the VID of the newly discovered sub site
	 * @param parentSite the parent site under which the new sub site was discovered
	 * 
	 */
	public SharePointNewSubSiteAddedAlarm(Job job, String subSiteVid, SharePoint parentSite) {
		// The sub site is known only by its vid: fromVid splits it into a type name (one) and an
		// id (two). The id becomes the left parameter, and the type name is resolved to the type
		// uuid for the right parameter.
		Pair<String, Long> typeInfo = InventoryTypeService.fromVid(subSiteVid);
		this.subSiteVid = subSiteVid;
		this.objectId = typeInfo.getTwo();
		this.rParam = InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne()).getTypeUuid();

		this.setJobInfo(EventJobInfo.create(job.getId()));
		// The parent site vid comes first, then the sub site vid.
		this.setRelatedVids(InventoryTypeService.toVid(parentSite), subSiteVid);
		// A parent without a top level site gets ict48.title; a parent that has one gets the
		// .subsite variant. Both take the parent name.
		this.setL7Title(parentSite.getTopLevelSite() == null ? "notification.ict48.title" : "notification.ict48.title.subsite",
				parentSite.getName());
		// The description takes no arguments.
		this.setL7Description("notification.ict48.text");
	}

	public String getSubSiteVid() {
		return this.subSiteVid;
	}

	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}

    /**
     * indicator if the newly discovered object was remapped on an existing copy
     */
	public boolean isRemapped() {
		// False unless setRemapped(true) was called after construction.
		return this.remapped;
	}

	// Setters return this, so the remapped flag and the existing mapping can be chained onto the
	// constructor.
	public SharePointNewSubSiteAddedAlarm setRemapped(boolean remapped) {
		this.remapped = remapped;
		return this;
	}

	/** the mapping which block the creation of new sub site as there is an old copy */
	public ComponentMapping getExistingMapping() {
		// Null unless setExistingMapping was called; the constructor never sets it.
		return this.existingMapping;
	}

	public SharePointNewSubSiteAddedAlarm setExistingMapping(ComponentMapping existingMapping) {
		this.existingMapping = existingMapping;
		return this;
	}
}
