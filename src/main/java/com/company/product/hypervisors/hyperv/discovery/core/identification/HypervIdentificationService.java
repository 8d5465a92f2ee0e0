/*
 * Decides whether a VM or Hyper-V host reported by discovery is already stored. It queries
 * GenericResolver for records matching identifying attributes and then scores each candidate. A
 * perfect score returns at once; otherwise scores above a threshold are collected and the highest
 * wins, with the first one reached taking ties, and no qualifying candidate yields null. Relations
 * of stored entities are read through getDi and getHost, which reattach the entity inside a
 * resolver read closure. Every public method logs each stage through the alerter under message
 * keys prefixed by the discovery item, and wraps any Throwable in HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.identification;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.IdentityPointsCalculationResponse;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class HypervIdentificationService {

    /**
     * Supplies the hosts belonging to a discovery item, which bound the search in the uuid-based
     * findLocalVm.
     */
    @Autowired
    private HostService hostService;
    /**
     * Runs every attribute query and the read closures used to reach an entity's host or discovery
     * item.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier(value = "AlerterDiscovery")
    private Alerter alerter;


    /**
     * Finds a stored VM with the given uuid among the hosts of di. When clustered is true, the
     * first clustered match wins regardless of host. Otherwise, or when no match is clustered, the
     * first non-clustered match on currentHost is returned. Example: clustered false, matches
     * [clustered VM on host 1, non-clustered VM on host 2], currentHost 2 gives the second VM.
     * Returns null if nothing matches.
     */
    public VirtualMachine findLocalVm(String instanceId, HypervDiscoveryItem di, HypervHost currentHost, boolean clustered) throws HypervDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.start"
                    , instanceId, clustered
            );
            List<HypervHost> hypervHosts = hostService.getByDiscoveryItem(di);
            // Attribute names and values are passed as alternating pairs, here the listed hosts
            // and the uuid.
            List<VirtualMachine> vmList = this.gr.getMultipleByAttribute(VirtualMachine.class, null,
                    "host", hypervHosts,
                    "uuid", instanceId
            );

            alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.candidates"
                    , instanceId, vmList.size()
            );
            VirtualMachine foundVm = null;
            if (!vmList.isEmpty()) {

                if (clustered) {
                    for (VirtualMachine vm : vmList) {
                        if (vm.getClustered()) {
                            foundVm = vm;
                            break;
                        }
                    }
                }
                // Also reached when clustered was requested but no clustered candidate exists, so
                // a clustered call can still fall back to a match on the current host.
                if (foundVm == null) {
                    for (VirtualMachine vm : vmList) {
                        if (vm.getClustered()) {
                            //only non-clustered VMs are matched against the current host
                            continue;
                        }
                        // getHost runs a separate resolver read for each candidate. Both ids must
                        // be non-null, or the NullPointerException is wrapped by the catch below.
                        if (getHost(vm).getId().equals(currentHost.getId())) {
                            foundVm = vm;
                            break;
                        }
                    }
                }

                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.found"
                        , instanceId, foundVm == null ? null : foundVm.getId()
                );
            } else {
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.not.found"
                        , instanceId
                );
            }
            return foundVm;
        } catch (Throwable e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Scores stored VMs against a discovered identity on eight attributes: name, uuid, BIOS GUID,
     * BIOS serial, chassis asset tag, chassis serial, version against hwVersion, and MAC set. A VM
     * scoring 8 is returned immediately; scores from 3 to 7 become candidates, and the highest of
     * these is chosen. Only VMs for which di.sharesSameDiscoveryItem is true are scored.
     */
    public VirtualMachine findLocalVm(VmIdentityInfo identity, HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.start"
                    , identity.getName()
            );
            List<Object> attributes = new ArrayList<>(12);
            // Only the non-null values among name, uuid and BIOS serial enter the disjunctive
            // query; the other scored attributes play no part in selecting candidates.
            if (identity.getName() != null) {
                attributes.add("name");
                attributes.add(identity.getName());
            }
            if (identity.getUuid() != null) {
                attributes.add("uuid");
                attributes.add(identity.getUuid());
            }
            if (identity.getBiosSerialNumber() != null) {
                attributes.add("biosSerialNumber");
                attributes.add(identity.getBiosSerialNumber());
            }
            List<VirtualMachine> candidates = this.gr.getMultipleByAttribute(VirtualMachine.class,
                    Restriction.useDisjunction(), attributes.toArray()
            );

            alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.candidates"
                    , identity.getName(), candidates.size()
            );
            List<Pair<VirtualMachine, Integer>> candidateList = new ArrayList<>(1);
            for (VirtualMachine vm : candidates) {
                if (di.sharesSameDiscoveryItem(vm)) {
                    int identicalAttributeCount = 0;
                    if (ObjectUtils.safeEquals(identity.getName(), vm.getName()))
                        identicalAttributeCount++;
                    if (ObjectUtils.safeEquals(identity.getUuid(), vm.getUuid()))
                        identicalAttributeCount++;
                    if (ObjectUtils.safeEquals(identity.getBiosGuid(), vm.getBiosGuid()))
                        identicalAttributeCount++;
                    if (ObjectUtils.safeEquals(identity.getBiosSerialNumber(), vm.getBiosSerialNumber()))
                        identicalAttributeCount++;
                    if (ObjectUtils.safeEquals(identity.getChassisAssetTag(), vm.getChassisAssetTag()))
                        identicalAttributeCount++;
                    if (ObjectUtils.safeEquals(identity.getChassisSerialNumber(), vm.getChassisSerialNumber()))
                        identicalAttributeCount++;
                    if (ObjectUtils.safeEquals(identity.getVersion(), vm.getHwVersion()))
                        identicalAttributeCount++;
                    // The MAC point needs either both lists empty or exact agreement, meaning the
                    // intersection is as large as each list. Example: identity [A,B] and VM [A,B]
                    // score a point, but identity [A] and VM [A,B] do not. getMacAddresses must
                    // not return null.
                    if (identity.getMacAddresses().isEmpty() && vm.getVirtualNics().isEmpty()) {
                        identicalAttributeCount++;
                    } else {
                        List<String> vmMacs = new ArrayList<>(vm.getVirtualNics().size());
                        for (VirtualNic vn : vm.getVirtualNics()) {
                            vmMacs.add(vn.getMac());
                        }
                        // CollectionUtils.intersection keeps each element min(count) times, so a
                        // MAC duplicated on one side only prevents the point.
                        Collection sameMacs = CollectionUtils.intersection(identity.getMacAddresses(), vmMacs);
                        if (sameMacs.size() == vmMacs.size() && sameMacs.size() == identity.getMacAddresses().size()) {
                            identicalAttributeCount++;
                        }
                    }
                    // Example: a VM with equal name, uuid and BIOS GUID but nothing else scores 3
                    // and is kept as a candidate, while a score of 2 is dropped.
                    int targetLimit = 3;
                    if (identicalAttributeCount == 8) {
                        alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.found1"
                                , identity.getName()
                        );
                        return vm;
                    } else if (identicalAttributeCount >= targetLimit) {
                        alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.found.candidate"
                                , identity.getName(), identicalAttributeCount, targetLimit
                        );
                        candidateList.add(new ImmutablePair<>(vm, identicalAttributeCount));
                    }
                }
            }

            if (candidateList.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.found2"
                        , identity.getName()
                );
                return null;
            } else if (candidateList.size() == 1) {
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.found3"
                        , identity.getName(), candidateList.get(0).getTwo()
                );
                return candidateList.get(0).getOne();
            } else {
                // Strict greater-than keeps the earliest candidate on ties, so the resolver's
                // result order decides between equal scores. Every kept score is at least 3, so
                // the loop always sets foundPair.
                int maxEqualAttrs = -1;
                Pair<VirtualMachine, Integer> foundPair = null;
                for (Pair<VirtualMachine, Integer> pair : candidateList) {
                    if (pair.getTwo() > maxEqualAttrs) {
                        maxEqualAttrs = pair.getTwo();
                        foundPair = pair;
                    }
                }
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.vm.check.found4"
                        , identity.getName(), candidateList.size(), foundPair == null ? 0 : foundPair.getTwo()
                );
                return foundPair == null ? null : foundPair.getOne();
            }
        } catch (Throwable e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Uses the same scheme for hosts, but points come from HostIdentityInfo.getIdentityPoints.
     * Exactly 5 returns the host at once, 4 or more makes it a candidate, and lower is logged and
     * ignored. The query uses whichever of uuid, BIOS GUID, version, service tag and hostname are
     * non-null and non-empty.
     */
    public HypervHost findLocalHost(FindLocalHostRequest request) throws HypervDiscoveryServiceException {
        try {
            HostIdentityInfo identity = request.getIdentity();
            HypervDiscoveryItem di = request.getDi();
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.start"
                    , identity.getName(), identity.toString()
            );
            List<Object> attributes = new ArrayList<>(12);
            if (identity.getUuid() != null && !identity.getUuid().isEmpty()) {
                attributes.add("uuid");
                attributes.add(identity.getUuid());
            }
            if (identity.getBiosGuid() != null && !identity.getBiosGuid().isEmpty()) {
                attributes.add("biosGuid");
                attributes.add(identity.getBiosGuid());
            }
            if (identity.getVersion() != null && !identity.getVersion().isEmpty()) {
                attributes.add("version");
                attributes.add(identity.getVersion());
            }
            if (identity.getServiceTag() != null && !identity.getServiceTag().isEmpty()) {
                attributes.add("serviceTag");
                attributes.add(identity.getServiceTag());
            }
            if (identity.getHostname() != null && !identity.getHostname().isEmpty()) {
                attributes.add("hostname");
                attributes.add(identity.getHostname());
            }
            List<HypervHost> candidates = this.gr.getMultipleByAttribute(HypervHost.class,
                    Restriction.useDisjunction(), attributes.toArray()
            );
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.candidates"
                    , identity.getName(), candidates.size()
            );
            List<Pair<HypervHost, Integer>> candidateList = new ArrayList<>(1);
            for (HypervHost host : candidates) {
                // Hosts of another discovery item are skipped unless di is null or the request
                // allows alien items. Each check loads the host's discovery item in its own read.
                if (di != null && !request.getAllowAlienDi()) {
                    HypervDiscoveryItem alienDi = getDi(host);
                    if (!di.sharesSameDiscoveryItem(alienDi)) {
                        continue;
                    }
                }
                IdentityPointsCalculationResponse response = identity.getIdentityPoints(host);
                int points = response.getPoints();
                // Any value of at least 4 other than exactly 5, including values above 5, goes to
                // the candidate list rather than returning at once.
                int max = 5;
                int min = 4;
                if (points == max) {
                    alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.found1"
                            , identity.getName(), host.getName(), points, min, max, response.getValues()
                    );
                    return host;
                } else if (points >= min) {
                    alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.found.candidate"
                            , identity.getName(), host.getName(), points, min, max, response.getValues()
                    );
                    candidateList.add(new ImmutablePair<>(host, points));
                } else {
                    alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.ignoring.candidate"
                            , identity.getName(), host.getName(), points, min, max, response.getValues()
                    );
                }

            }
            if (candidateList.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.found2"
                        , identity.getName()
                );
                return null;
            } else if (candidateList.size() == 1) {
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.found3"
                        , identity.getName(), candidateList.get(0).getTwo()
                );
                return candidateList.get(0).getOne();
            } else {
                // Highest points win, with the first candidate taking ties, as in the VM lookup.
                int maxEqualAttrs = -1;
                Pair<HypervHost, Integer> foundPair = null;
                for (Pair<HypervHost, Integer> pair : candidateList) {
                    if (pair.getTwo() > maxEqualAttrs) {
                        maxEqualAttrs = pair.getTwo();
                        foundPair = pair;
                    }
                }
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.identity.check.found4"
                        , identity.getName(), candidateList.size(), foundPair == null ? 0 : foundPair.getTwo()
                );
                return foundPair == null ? null : foundPair.getOne();
            }
        } catch (Throwable e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Reattaches the host and then its discovery item within one resolver read, so the association
     * is read on the reattached entity rather than on the argument. Failures become
     * HypervDiscoveryServiceException.
     */
    private HypervDiscoveryItem getDi(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return this.gr.<HypervDiscoveryItem>readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    HypervHost localHost = gr.reattach(host);
                    return gr.reattach(localHost.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    /**
     * Works like getDi but returns a VM's host. It throws plain Exception, which the Throwable
     * catch in findLocalVm wraps.
     */
    private HypervHost getHost(VirtualMachine vm) throws Exception {
        return this.gr.<HypervHost>readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine innerVm = gr.reattach(vm);
                return gr.reattach(innerVm.getHost());
            }
        });
    }

}
