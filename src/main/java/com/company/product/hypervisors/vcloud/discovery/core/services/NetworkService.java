/*
 * Reads stored networks for a discovery item. It walks either its virtual datacenters or its
 * vApps, runs one query per parent, and concatenates the per-parent lists in the order the parents
 * were returned. The methods run without their own transaction annotation, and errors are wrapped
 * in NetworkServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.NetworkServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VcloudNetworkService")
public class NetworkService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private VirtualDatacenterService virtualDatacenterService;
	
	@Autowired
	private VappService vappService;
	
	
	public List<VdcNetwork> getVdcNetworksByDiscoveryItem(VcloudDiscoveryItem di) throws NetworkServiceException {
		
		try {
			
			// The result is never null: with no datacenters, or no networks under them, an empty
			// list is returned.
			List<VdcNetwork> vdcNetworks = new ArrayList<VdcNetwork>();
			
			List<VirtualDatacenter> virtualDatacenters = virtualDatacenterService.getWithDiscoveryItem(di);
			
			// A null or empty list of datacenters skips the loop rather than failing.
			if (virtualDatacenters != null && virtualDatacenters.size() > 0) {
				
				for (VirtualDatacenter vdc : virtualDatacenters) {
					
					// Each datacenter's networks arrive already sorted by name, so the combined
					// list is sorted within each datacenter but not across them.
					List<VdcNetwork> networks = getVdcNetworksByVdc(vdc);
					
					if (networks != null && networks.size() > 0) {
						vdcNetworks.addAll(networks);
					}
				}
			}
			return vdcNetworks;
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}
	
	
	public List<VappNetwork> getVappNetworksByDiscoveryItem(VcloudDiscoveryItem di) throws NetworkServiceException {
		
		try {
			
			// Same pattern as for datacenters: never null, and grouped per vApp in the order the
			// vApp service returns them.
			List<VappNetwork> vappNetworks = new ArrayList<VappNetwork>();
			
			List<Vapp> vapps = vappService.getWithDiscoveryItem(di);
			
			if (vapps != null && vapps.size() > 0) {
				
				for (Vapp vapp : vapps) {
					
					List<VappNetwork> networks = getVappNetworksByVapp(vapp);
					
					if (networks != null && networks.size() > 0) {
						vappNetworks.addAll(networks);
					}
				}
			}
			return vappNetworks;
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<VdcNetwork> getVdcNetworksByVdc(VirtualDatacenter vdc) throws NetworkServiceException {
		
		try {
			// Selects networks whose usedInVdc attribute equals the given datacenter, ordered by
			// Restriction.NAME_ASC_CI.
			return gr.getMultipleByAttribute(VdcNetwork.class, Restriction.NAME_ASC_CI, "usedInVdc", vdc);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<VappNetwork> getVappNetworksByVapp(Vapp vApp) throws NetworkServiceException {
		
		try {
			// Selects networks whose usedInVapp attribute equals the given vApp, with the same
			// name ordering.
			return gr.getMultipleByAttribute(VappNetwork.class, Restriction.NAME_ASC_CI, "usedInVapp", vApp);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}
}
