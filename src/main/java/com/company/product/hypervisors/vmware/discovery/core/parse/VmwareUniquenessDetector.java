/*
 * Decides whether the VC or ESX behind a connected service instance is already registered, and
 * under which discovery item. It walks the inventory from the root folder to collect datacenters,
 * then the identity info of every host beneath their host folders. A VC is looked up by its
 * instance UUID and a lone ESX by the identity of one host. In VC mode each host is then also
 * matched, so that standalone hosts of other discovery items are queued for merging and, when the
 * VC itself is unknown, hosts already owned by this item can confirm it. The outcome and all
 * gathered data come back in one result object.
 */
package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class VmwareUniquenessDetector {
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private VmwareIdentificationService identificationService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Checks whether the VC or ESX behind the service instance is already
     * registered, and collects its datacenters, its hosts and the standalone
     * ESX-es of other discovery items to be merged.
     * 
     * @param si
     * @param di
     * @return
     * @throws RemoteException
     * @throws EsxHostServiceException
     * @throws VirtualCenterServiceException
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public UniquenessAssessmentResult isVcOrEsxUnique(ServiceInstance si, VmwareDiscoveryItem di)
            throws RemoteException, EsxHostServiceException,
            VirtualCenterServiceException {
        // True when the lowercased full product name from the about info matches VC_FINGERPRINTS;
        // otherwise the server is treated as a single ESX.
        boolean inVcMode = StringUtils.contains(si.getAboutInfo().getFullName().toLowerCase(),
                VmwareConstants.VC_FINGERPRINTS);
        // Stays NOTHING_FOUND unless a lookup below finds the server; existingDi is set only
        // together with DUPLICATE_FOUND.
        UniquenessAssessmentResult.RESULT result = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;
        VmwareDiscoveryItem existingDi = null;
        ManagedEntity[] children = si.getRootFolder().getChildEntity();
        // check identification of standalone ESXes that may be registered with
        // VC:
        // Map standalone ESXes and types
        Map<String/* morId */, EsxMergeInfo> standaloneEsxToMergeMap = new HashMap<String, EsxMergeInfo>(5);

        // First collect all Datacenters within a tree, then the identity
        // info of their ESX servers
        Map<String/* morId */, EsxIdentityInfo> allHosts = new HashMap<String, EsxIdentityInfo>(5);
        List<Datacenter> datacenters = new ArrayList<Datacenter>(2);
        // root folder may contain a folder:
        for (ManagedEntity child : children) {
            // Each non-folder child of the root is cast to Datacenter, so above the datacenters
            // this tree must hold only folders and datacenters.
            if (child instanceof Folder) {
                gatherDatacenters((Folder) child, datacenters);
            } else {
                datacenters.add((Datacenter) child);
            }
        }

        // Hosts of all datacenters are merged into one map keyed by morId; if the same morId
        // appears in two datacenters, the later datacenter's entry wins.
        for (Datacenter dc : datacenters) {

            Folder hostsRoot = dc.getHostFolder();
            ManagedEntity[] entities = hostsRoot.getChildEntity();
            Map<String/* morId */, EsxIdentityInfo> hostMap = new HashMap<String, EsxIdentityInfo>();

            gatherEsxHosts(hostMap, entities);
            allHosts.putAll(hostMap);
        }

        // check if VC is already registered
        if (inVcMode) {
            // A stored VC with this instance UUID that is owned by this discovery item is a match;
            // one owned by another item is a duplicate, whose owner is warned about and returned.
            String instanceUuid = si.getAboutInfo().getInstanceUuid();
            VirtualCenter candidate = virtualCenterService.getByInstanceUuid(instanceUuid);
            if (candidate != null) {

                if (di.sharesSameDiscoveryItem(candidate)) {
                    // this discovery system is already registered - ok
                    result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
                } else {
                    // abnormal situation - another DS is registered with same
                    // VC
                    result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
                    VmwareDiscoveryItem alienDi = candidate.getDiscoveryItem();
                    alerter.l7warn(Options.prefixedBy(di), "vmware.services.uniqueness.not.unique1", di.getName(),
                            instanceUuid, alienDi.getName());
                    existingDi = alienDi;
                }
            }
        } else if (!allHosts.isEmpty()) {
            // take the 1st entry to resolve local host - cannot be empty here
            EsxIdentityInfo esxIdentityInfo = allHosts.values().iterator().next();
            // Which entry comes first is not defined, since allHosts is a HashMap; a stored host
            // found for it is judged like the VC above, as a match or a duplicate.
            FindLocalHostRequest request = new FindLocalHostRequest()
                .setDi(di)
                .setIdentity(esxIdentityInfo)
                .setUseUniversalOnly(true)
                .setAllowAlienDi(false);
            // A null candidate means no stored host matched this identity, and the result stays
            // NOTHING_FOUND.
            EsxHost candidate = identificationService.findLocalHost(request);

            if (candidate != null) {
                if (di.sharesSameDiscoveryItem(candidate)) {
                    result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
                } else {
                    result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
                    VmwareDiscoveryItem alienDi = candidate.getDiscoveryItem();
                    // The warning carries both identities, the one gathered now and the stored
                    // one, through String.valueOf, so a null identity prints as null.
                    alerter.l7warn(Options.prefixedBy(di), "vmware.services.uniqueness.not.unique2",
                            esxIdentityInfo.getName(),
                            alienDi.getName(),
                            String.valueOf(esxIdentityInfo),
                            String.valueOf(candidate.getIdentityInfo()));
                    existingDi = alienDi;
                }
            }
        }

        // The per-host pass runs only for a VC and is skipped once a duplicate is known, so a
        // duplicate result never carries merge entries.
        if (inVcMode && !UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND.equals(result)) {
            // Counts hosts already stored under this discovery item; it affects the result only if
            // the VC lookup above found nothing.
            int validEsxFound = 0;
            for (EsxIdentityInfo hostIdentityInfo : allHosts.values()) {
                FindLocalHostRequest request = new FindLocalHostRequest()
                    .setDi(di)
                    .setIdentity(hostIdentityInfo)
                    .setUseUniversalOnly(true)
                    .setAllowAlienDi(false);
                EsxHost candidate = identificationService.findLocalHost(request);
                if (candidate != null) {
                    // The ownership test here runs from the host side, through
                    // candidate.isSameDiscoveryItem(di), while the first phase uses
                    // di.sharesSameDiscoveryItem.
                    if (candidate.isSameDiscoveryItem(di)) {
                        validEsxFound++;
                    } else {
                        EsxIdentityInfo candidateIdentityInfo = candidate.getIdentityInfo();
                        // A host of another discovery item that is not standalone is only reported
                        // at info level; a standalone one is queued for merge under the morId it
                        // has in this VC.
                        if (!candidate.isStandalone()) {
                            alerter.l7info("vmware.services.uniqueness.not.unique4", candidate.getName(), candidate
                                .getDiscoveryItem().getName(), String.valueOf(hostIdentityInfo),
                                String.valueOf(candidate.getIdentityInfo()));
                        } else {
                            // found standalone that has to be merged:
                            standaloneEsxToMergeMap.put(hostIdentityInfo.getMorId(),
                                new EsxMergeInfo(candidate, hostIdentityInfo));

                            alerter.l7warn("vmware.services.uniqueness.not.unique6", candidate.getName(),
                                    candidate.getDiscoveryItem().getName(),
                                    di.getName(),
                                    hostIdentityInfo.toString(),
                                    String.valueOf(candidateIdentityInfo));
                        }
                    }
                }
            }
            // Example: the VC UUID is unknown and 2 of 3 hosts are already stored under this item,
            // so validEsxFound is 2 and the result becomes MATCH_FOUND; with 0 it stays
            // NOTHING_FOUND, and the warning is logged either way.
            if (UniquenessAssessmentResult.RESULT.NOTHING_FOUND.equals(result)) {
                // this is the only moment when we register VC based on some
                // ESX identifications
                alerter.l7warn(Options.prefixedBy(di), "vmware.services.discovery.vc.identified.by.esx",
                        validEsxFound);
                if (validEsxFound > 0) {
                    result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
                }
            }
        }
        alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.uniqueness.result", result);
        // Datacenters and allHosts are returned for every result, including a duplicate.
        return new UniquenessAssessmentResult(result, existingDi, standaloneEsxToMergeMap,
                datacenters, allHosts);
    }

    /**
     * Walks nested folders depth-first, casting every non-folder entity to Datacenter and
     * appending it in the order found.
     */
    private void gatherDatacenters(Folder folder, List<Datacenter> datacenters)
            throws RemoteException, RuntimeFault {
        ManagedEntity[] children = folder.getChildEntity();
        for (ManagedEntity child : children) {
            if (child instanceof Folder) {
                gatherDatacenters((Folder) child, datacenters);
            } else {
                datacenters.add((Datacenter) child);
            }
        }
    }

    /**
     * Recursively fills hostMap with each host's identity info, keyed by the host's morId,
     * descending through folders and clusters.
     */
    private void gatherEsxHosts(Map<String/* morId */, EsxIdentityInfo> hostMap,
            ManagedEntity[] entities) throws RemoteException {
        // Entities that are not clusters, compute resources, hosts or folders add nothing, and
        // null or empty child arrays are skipped.
        for (ManagedEntity child : entities) {
            // ClusterComputeResource extends ComputeResource in the vSphere API, so this branch
            // must come first, or a cluster would yield only its first host.
            if (child instanceof ClusterComputeResource) {
                HostSystem[] childHosts = ((ClusterComputeResource) child).getHosts();
                if (childHosts != null && childHosts.length > 0) {
                    // cluster hosts are collected by the HostSystem branch
                    gatherEsxHosts(hostMap, childHosts);
                }
            } else if (child instanceof ComputeResource) {
                HostSystem[] hosts = ((ComputeResource) child).getHosts();
                if (hosts != null && hosts.length > 0) {
                    // there is only one - so extract the 0th element
                    HostSystem hostSystem = hosts[0];
                    hostMap.put(hostSystem.getMOR().getValue(),
                        EsxHostService.gatherIdentityInfo(hostSystem));
                }
            } else if (child instanceof HostSystem) {
                hostMap.put(child.getMOR().getValue(),
                    EsxHostService.gatherIdentityInfo((HostSystem) child));
            } else if (child instanceof Folder) {
                ManagedEntity[] childFolders = ((Folder) child).getChildEntity();
                if (childFolders != null && childFolders.length > 0) {
                    gatherEsxHosts(hostMap, childFolders);
                }
            }
        }
    }

}
