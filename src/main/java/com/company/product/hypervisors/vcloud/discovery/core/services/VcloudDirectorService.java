/*
 * Stores and looks up VcloudDirector records, found by name or by the discovery item they belong
 * to, through the shared GenericResolver. Every method wraps any failure in
 * VcloudDirectorServiceException, except that store lets DifferentVcloudException through
 * unchanged. store picks between making a new director and reusing a stored one based on a name
 * match and updateMode, and uses getWithDiscoveryItem as a fallback lookup when updating.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DifferentVcloudException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VcloudDirectorService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired 
	private GenericResolver gr; 
	
	/**
	 * Looks a director up by its discovery item. store reads a null result as "no director for
	 * this item".
	 */
	public VcloudDirector getWithDiscoveryItem(VcloudDiscoveryItem di) throws VcloudDirectorServiceException {
		try {
			return gr.getSingleByAttribute(VcloudDirector.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new VcloudDirectorServiceException(t);
		} 
	}
	
	public VcloudDirector getByName(String name) throws VcloudDirectorServiceException {
		try {
			return gr.getSingleByAttribute(VcloudDirector.class, null, "name", name);
		} catch (Throwable t) {
			throw new VcloudDirectorServiceException(t);
		} 
	}
	
	/**
	 * On a name match, non-update mode rejects the item as a duplicate host, and update mode
	 * accepts it only if it belongs to the same discovery item. With no name match, update mode
	 * reuses the director already tied to the item and renames it, so no duplicate is made. Any
	 * Throwable rolls back the transaction.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VcloudDirector store(VcloudDiscoveryItem di, String apiVersion, boolean updateMode) throws VcloudDirectorServiceException, DifferentVcloudException {
		try {
			VcloudDirector vcd = gr.getSingleByAttribute(VcloudDirector.class, null, "name", di.getName());
			if(vcd != null) {
				if(!updateMode) {
					throw new VcloudDirectorServiceException(Lang.get("vcloud.services.discovery.with.same.host", new Object[]{di.getName()}));
				} else {
					// Expects the stored director to have a discovery item with an id. A null
					// there ends up as VcloudDirectorServiceException through the generic catch.
					if(!vcd.getDiscoveryItem().getId().equals(di.getId())) {
						throw new DifferentVcloudException();
					}
				}
			} else {
				if(updateMode) {
					VcloudDirector possibleVcd = getWithDiscoveryItem(di);
					if(possibleVcd == null) {
						vcd = new VcloudDirector();
					} else {
						vcd = possibleVcd;
						alerter.l7warn("vcloud.services.discovery.found.merged", new Object[]{vcd.getName()});
					}	
				} else {
					vcd = new VcloudDirector();
				}
			}
			// Name, API version and updated time are refreshed on every store, whether the
			// director is new or reused.
			vcd.setName(di.getName())			
			   .setApiVersion(apiVersion)
			   .setUpdated(DatetimeUtils.getCurrentDatetime());
			
			// A null id marks a director that has never been saved, so the added time and owning
			// item are set once and never changed later.
			if(vcd.getId() == null) {
				vcd.setAdded(DatetimeUtils.getCurrentDatetime())
				   .setDiscoveryItem(di);
			}
			alerter.l7info("vcloud.services.discovery.found", new Object[]{vcd.getName()});
			return gr.save(vcd);
		} catch (DifferentVcloudException t) {
			throw t;
		} catch (Throwable t) {
			throw new VcloudDirectorServiceException(t);
		}
	}
	
	public void remove(VcloudDirector vcd) throws VcloudDirectorServiceException {
		try {
			gr.remove(vcd);
		} catch (Throwable t) {
			throw new VcloudDirectorServiceException(t);
		} 
	}
}
