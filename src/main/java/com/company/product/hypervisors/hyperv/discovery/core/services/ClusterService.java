/*
 * Stores and finds Hyper-V cluster records through the GenericResolver. The discover method
 * upserts: it looks for an existing record by a key taken from the live cluster's FQDN and creates
 * one if none exists. It then overwrites the owner, version, name, update time and condition, and
 * saves. Every method rethrows any Throwable as HypervDiscoveryServiceException. Descendant
 * counting is handed to HostService.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "HypervClusterService")
public class ClusterService {
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter				alerter;
	@Autowired
	private GenericResolver		gr;
	@Autowired
	private HostService			hostService;
	
	/**
	 * Loads by uuid
	 * @param uuid
	 * @return
	 * @throws HypervDiscoveryServiceException
	 */
	public HypervCluster getByUuid(String uuid) throws HypervDiscoveryServiceException {
		try {
			// Callers test the result for null to learn that no cluster is stored under this uuid.
			return gr.getByUuid(HypervCluster.class, uuid);
		} catch (Throwable e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}
	
	@Transactional(readOnly = true)
	public HypervCluster getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
		try {
			// This matches on the discoveryItem attribute and passes the NAME_ASC_CI restriction
			// along with it.
			return gr.getSingleByAttribute(HypervCluster.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	public HypervCluster discover(ClusterDiscoveryRequest request) throws HypervDiscoveryServiceException {
		try {
			MSCluster_Cluster hypervCluster = request.getCluster();
			HypervDiscoveryItem di = request.getDi();
			String name = hypervCluster.getName();
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.cluster.start", name, hypervCluster.toString());
			// The FQDN serves as the uuid key. A cluster whose FQDN changes therefore gets a new
			// record, not an update of the old one.
			String uuid = hypervCluster.getFqdn();
			HypervCluster cluster = getByUuid(uuid);
			if (cluster == null) {	// not obtained by uuid
				// The added time is set only on creation, so a rediscovered cluster keeps its
				// original added time.
				cluster = new HypervCluster().setUuid(uuid).setFqdn(hypervCluster.getFqdn()).setAdded(request.getTimestamp());
			}
			// The version is read from the request's HypervService host service, not from the
			// MSCluster_Cluster object.
			String version = HypervUtils.getHypervVersionString(request.getHypervService().getHypervHostService().getHypervVersion());
			// Every run reassigns the discovery item, which moves an existing record to the
			// requesting item. Condition is reset to NORMAL.
			cluster.setDiscoveryItem(di).setVersion(version).setName(name).setUpdated(request.getTimestamp()).setCondition(Hierarchical.CONDITION.NORMAL);
			gr.save(cluster);
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.cluster.end", name);
			return cluster;
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * HostService does the counting; any failure there comes back as
	 * HypervDiscoveryServiceException.
	 */
	public int countDescendants(@NN HypervCluster cluster) throws HypervDiscoveryServiceException {
		try {
			return hostService.countDescendantsByCluster(cluster);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

}
