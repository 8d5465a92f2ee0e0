/*
 * Decides whether the Hyper-V target reached through a HypervService is already stored under the
 * same discovery item, under another one, or not at all. In cluster mode it looks up the stored
 * cluster by the UUID taken from the live cluster. Otherwise it gathers the live host's identity
 * and asks the identification service for a matching local host, with alien discovery items
 * disallowed. A found record's owning discovery item is loaded inside a read closure and compared
 * with the caller's item. A mismatch raises a warning and puts that other item into the result,
 * and every outcome is logged at info level.
 */
package com.company.product.hypervisors.hyperv.discovery.core.parse;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Uniqueness detector determines uniqueness not only of the hosts themselves, but of the clusters as well
 *
 */
@Component
public class HypervUniquenessDetector {
	
	@Autowired
	private HypervIdentificationService		identificationService;
	@Autowired
	private GenericResolver					gr;
	@Autowired
	private HostService						hostService;
	@Autowired
	private ClusterService					clusterService;
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter							alerter;
	
	/**
	 * The result starts as NOTHING_FOUND with existingDi null. Only the DUPLICATE_FOUND branches
	 * set existingDi. A missing live cluster or host throws instead of reporting NOTHING_FOUND.
	 */
	public UniquenessAssessmentResult isHostOrClusterUnique(final HypervService hypervService, final HypervDiscoveryItem di, final boolean isClusterMode) throws HypervException, HypervDiscoveryServiceException {
		RESULT result = RESULT.NOTHING_FOUND;
		HypervDiscoveryItem existingDi = null;
		if (isClusterMode) {
			MSCluster_Cluster cluster = HypervUtils.getCluster(hypervService);
			if (cluster == null) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.cluster"));
			}
			// The stored record is looked up by the UUID that HypervUtils derives from the live
			// MSCluster_Cluster object.
			String uuid = HypervUtils.getClusterUuid(cluster);
			HypervCluster candidate = clusterService.getByUuid(uuid);
			if (candidate == null) {
				result = RESULT.NOTHING_FOUND;
			} else {
				// The candidate's owner is resolved through getDi, which reattaches the candidate
				// before reading its discovery item.
				HypervDiscoveryItem alienDi = getDi(candidate);
				if (di.sharesSameDiscoveryItem(alienDi)) {
					result = RESULT.MATCH_FOUND;
				}  else {
					result = RESULT.DUPLICATE_FOUND;
					// The warning names the live cluster, the discovery item that already owns it,
					// and the shared UUID.
					alerter.l7warn(Options.prefixedBy(di), "hyperv.services.uniqueness.not.unique.cluster", cluster.getName(), alienDi.getName(), uuid);
					existingDi = alienDi;
				}
			}
		} else {
			Msvm_ComputerSystem targetHost = hypervService.getHypervHostService().getHost();
			if (targetHost == null) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.host2"));
			}
			HostIdentityInfo hostIdentityInfo = hostService.gatherIdentityInfo(hypervService, targetHost, null);
			// The lookup key is this discovery item plus the gathered identity, with alien
			// discovery items disallowed.
			FindLocalHostRequest request = new FindLocalHostRequest().setDi(di).setIdentity(hostIdentityInfo).setAllowAlienDi(false);
			HypervHost candidate = identificationService.findLocalHost(request);
			// No candidate leaves the result at NOTHING_FOUND.
			if (candidate != null) {
				HypervDiscoveryItem alienDi = getDi(candidate);
				if (di.sharesSameDiscoveryItem(alienDi)) {
					result = RESULT.MATCH_FOUND;
				} else {
					result = RESULT.DUPLICATE_FOUND;
					// Both identity descriptions go into the warning through String.valueOf, so a
					// null identity on the stored host prints as "null" instead of failing.
					alerter.l7warn(Options.prefixedBy(di), "hyperv.services.uniqueness.not.unique.host",
						hostIdentityInfo.getName(), alienDi.getName(), String.valueOf(hostIdentityInfo), String.valueOf(candidate.getIdentityInfo()));
					existingDi = alienDi;
				}
			}
		}
		// Logged for every outcome, including NOTHING_FOUND.
		alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.uniqueness.result", result);
		return new UniquenessAssessmentResult(result, existingDi);
	}
	
	/**
	 * Inside gr.readAndReturn, this reattaches the host and then its discovery item to the
	 * resolver before returning the item. Any failure, including a failed reattach, is rethrown as
	 * HypervDiscoveryServiceException.
	 */
	private HypervDiscoveryItem getDi(final HypervHost host) throws HypervDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				
				@Override
				public <T> T execute() throws Exception {
					HypervHost localHost = gr.reattach(host);
					return (T)gr.reattach(localHost.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}
	
	/**
	 * The cluster counterpart of the host overload: it reattaches the cluster, then its discovery
	 * item, and wraps any failure the same way.
	 */
	private HypervDiscoveryItem getDi(final HypervCluster cluster) throws HypervDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				
				@Override
				public <T> T execute() throws Exception {
					HypervCluster localCluster = gr.reattach(cluster);
					return (T)gr.reattach(localCluster.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}
	
}
