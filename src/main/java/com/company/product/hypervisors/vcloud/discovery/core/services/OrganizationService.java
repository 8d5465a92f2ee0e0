/*
 * Stores Organization rows from vCloud OrgRecords within one discovery item and offers lookup and
 * removal. store first matches by the UUID parsed from the record's details link, then falls back
 * to a name match that may adopt the UUID; otherwise it creates a new organization. Changeable
 * fields are always overwritten, links to the discovery item and director are set only for new
 * rows, and the result is saved through gr. Every failure becomes OrganizationServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.OrganizationServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.OrgRecord;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrganizationService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	private GenericResolver gr;
	
	
	@Transactional(readOnly = false, rollbackFor=Throwable.class)
	public Organization store(OrgRecord rec, DiscoveryContext context) throws OrganizationServiceException {
		
		try {
			
			String uuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails());
			
			Organization org = null;
			
			// A UUID match within the discovery item is the primary key, so renamed organizations
			// still update their existing row.
			org = getByUuidAndDiscoveryItem(uuid, context.getVcloudDiscoveryItem());
			
			if (org == null) {
				
				String orgName = rec.getName();
				
				// A name match is the fallback for rows stored without a UUID.
				org = getByNameAndDiscoveryItem(orgName, context.getVcloudDiscoveryItem());
				
				/**
				 * If we've already seen this org but we don't have its UUID,
				 * then we'll take this opportunity to set it 
				 */
				if (org != null && StringUtils.isEmpty(org.getUuid())) {
					// For example, an organization saved earlier by name with an empty UUID now
					// takes the record's UUID, and later runs find it by UUID at the first lookup.
					org.setUuid(uuid);
				}
				else {
					// This branch runs both when no organization has the name and when the name
					// match already holds a non-empty UUID; in the second case a separate
					// Organization with the same name is created.
					org = new Organization();
				}
			}
			
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			
			/**
			 * These are potential changeables
			 */
			org.setName(		    rec.getName())
				 .setDisplayName(	rec.getDisplayName())
				 .setIsEnabled(		Boolean.parseBoolean(rec.getIsEnabled()))
				 .setIsReadOnly(	Boolean.parseBoolean(rec.getIsReadOnly()))
				 .setUpdated(		currentDatetime)
				 .setCondition(		Hierarchical.CONDITION.NORMAL);
			
			
			// An adopted row already has an id, so it keeps its discovery item, director and added
			// time; only new rows get them from the context.
			if (org.getId() == null) {
				
				org.setUuid(			uuid)
				   .setDiscoveryItem(	context.getVcloudDiscoveryItem())
				   .setVcloudDirector(	context.getVcloudDirector())
				   .setAdded(			currentDatetime);
			}
			
			alerter.l7info("vcloud.services.discovery.found.org", org.getName());
			// The method returns what gr.save returns, for new and updated organizations alike.
			return gr.save(org);
		} catch (Throwable t) {
			throw new OrganizationServiceException(t);
		}
	}
	
	
	public void remove(Collection<Organization> orgs) throws OrganizationServiceException {
		
		try {
			// Removes the whole collection in one gr.remove call, with no immediate flush.
			gr.remove(orgs);
		} catch (Throwable t) {
			throw new OrganizationServiceException(t);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<Organization> getWithDiscoveryItem(VcloudDiscoveryItem di) throws OrganizationServiceException {
		
		try {
			// Returns every organization of the discovery item without any ordering restriction.
			return gr.getMultipleByAttribute(Organization.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new OrganizationServiceException(t);
		}
	}
	
	
	public Organization getByUuidAndDiscoveryItem(String uuid, VcloudDiscoveryItem di) throws OrganizationServiceException {
		
		try {
			// Expects at most one organization per UUID within a discovery item.
			return gr.getSingleByAttribute(Organization.class, null, "uuid", uuid, "discoveryItem", di);
		} catch (Throwable t) {
			throw new OrganizationServiceException(t);
		}
	}
	
	
	public Organization getByNameAndDiscoveryItem(String name, VcloudDiscoveryItem di) throws OrganizationServiceException {
		
		try {
			return gr.getSingleByAttribute(Organization.class, null, "name", name, "discoveryItem", di);
		} catch (Throwable t) {
			throw new OrganizationServiceException(t);
		}
	}
	
	
	/**
	 * With now set to true the removal goes through gr.removeAndFlush; otherwise it uses gr.remove
	 * like the collection variant.
	 */
	public void remove(Organization organization, boolean now) throws OrganizationServiceException {
		
		try {
			
			if (now) {
				gr.removeAndFlush(organization);
			} else {
				gr.remove(organization);
			}
		} catch (Throwable t) {
			throw new OrganizationServiceException(t);
		}
	}
}
