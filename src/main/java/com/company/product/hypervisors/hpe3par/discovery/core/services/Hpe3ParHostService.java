/*
 * Looks up and bulk-deletes the Hpe3ParHost records that belong to one discovery item, matching on
 * the discoveryItem attribute. Any throwable is wrapped in Hpe3ParDiscoveryServiceException.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Hpe3ParHostService {

	@Autowired
	private GenericResolver gr;

	public List<Hpe3ParHost> getByDiscoveryItem(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Hpe3ParHost.class, null, "discoveryItem", di);
		} catch (Throwable e) {
			throw new Hpe3ParDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Called by the discovery item removal operation after the datastore mappings are removed and
	 * before the volumes.
	 */
	public void removeByDiscoveryItem(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
		try {
			gr.removeByAttribute(Hpe3ParHost.class, null, "discoveryItem", di);
		} catch (Throwable e) {
			throw new Hpe3ParDiscoveryServiceException(e);
		}
	}
}
