/*
 * Answers the VMware questions of the generic transporter selection. These are: which hosts run
 * the source and the target, which inventory objects a job may map to transporters and in what
 * order, and whether a host is read through a proxy. Every hook that walks the inventory wraps any
 * Throwable in TransporterSelectionException, so callers see a single error type. The public
 * methods combine the LU lists with the job's transporter mappings. getCustomTransporterMapping
 * takes the first LU that has a mapping, so the order the LU methods build decides which mapping
 * wins.
 */
package com.company.product.hypervisors.vmware.job.run.action.transporter;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * VMware hooks for transporter selection. The LUs of a machine are its resource pool, its ESX host and its cluster:
 * the objects a job maps to transporters. A vCenter reached through a proxy transporter is read through that
 * transporter.
 */
@Service
public class VmwareTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        try {
            List<Identifiable> parents = new ArrayList<>();
            if (host instanceof EsxHost) {
                EsxHost esxHost = gr.reattach((EsxHost) host);
                addIfSet(parents, esxHost.getCluster());
                addIfSet(parents, esxHost.getDatacenter());
                addIfSet(parents, esxHost.getVirtualCenter());
            }
            return parents.toArray(new Identifiable[0]);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        try {
            // Only an ESX host can resolve a proxy transporter, through its discovery item; every
            // other host gives null.
            return host instanceof EsxHost ? VmwareUtils.getProxyTransporter(gr, gr.reattach((EsxHost) host).getDiscoveryItem()) : null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Any source object other than a VirtualMachine has no source host and gets null.
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            // An ESX host target is its own host, and a resource pool resolves to the host of the
            // pool. Any other LU yields null.
            if (targetLuObject instanceof EsxHost) {
                return (EsxHost) targetLuObject;
            }
            if (targetLuObject instanceof ResourcePool) {
                return gr.reattach((ResourcePool) targetLuObject).getEsxHost();
            }
            return null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * The resource pool, the ESX host and the cluster of a machine, the most specific first.
     */
    @Override
    public Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            List<Identifiable> luObjects = new ArrayList<>();
            if (sourceObject instanceof VirtualMachine) {
                // Order matters when these are passed to getCustomTransporterMapping: a mapping on
                // the resource pool beats one on the host, which beats one on the cluster. For
                // example, with mappings on both host and cluster, the host mapping is chosen.
                VirtualMachine vm = gr.reattach((VirtualMachine) sourceObject);
                addIfSet(luObjects, vm.getResourcePool());
                addIfSet(luObjects, vm.getHost());
                addIfSet(luObjects, vm.getCluster());
            }
            return luObjects.toArray(new Identifiable[0]);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * The target LU, then the pools, host and cluster it lies in.
     */
    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            List<Identifiable> luObjects = new ArrayList<>();
            if (targetLuObject instanceof ResourcePool) {
                ResourcePool pool = gr.reattach((ResourcePool) targetLuObject);
                // Walks from the target pool outward through its parent pools. For example, pool C
                // inside B inside A gives C, B, A, and then the host and cluster, so a nested
                // pool's own mapping is found before its ancestors'.
                for (ResourcePool parent = pool; parent != null; parent = parent.getResourcePool()) {
                    luObjects.add(parent);
                }
                // The host and cluster are taken from the target pool itself, not from its
                // ancestors.
                addIfSet(luObjects, pool.getEsxHost());
                addIfSet(luObjects, pool.getCluster());
            } else if (targetLuObject instanceof EsxHost) {
                luObjects.add(targetLuObject);
                addIfSet(luObjects, gr.reattach((EsxHost) targetLuObject).getCluster());
            } else if (targetLuObject != null) {
                // Any other non-null LU is listed alone, and a null LU yields an empty array.
                luObjects.add(targetLuObject);
            }
            return luObjects.toArray(new Identifiable[0]);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * The mapping of the job for the first of the LUs that has one, of the target or the source kind; null when the
     * job maps none of them.
     */
    public TransporterMapping getCustomTransporterMapping(@N JobOptions options, boolean target, Identifiable[] luObjects) {
        // A null options, mapping list or LU array means there is no mapping.
        if (options == null || options.getTransporterMapping() == null || luObjects == null) {
            return null;
        }
        TransporterMapping.KIND kind = target ? TransporterMapping.KIND.TARGET : TransporterMapping.KIND.SOURCE;
        for (Identifiable luObject : luObjects) {
            // LUs are tried in array order, and for each LU the mappings in list order. The first
            // match wins even when a later LU also has a mapping.
            String luVid = InventoryTypeService.toVid(luObject);
            for (TransporterMapping mapping : options.getTransporterMapping()) {
                // getSourceVid is compared for both kinds, so for target mappings it holds the
                // target LU's vid.
                if (kind.equals(mapping.getKind()) && luVid.equals(mapping.getSourceVid())) {
                    return mapping;
                }
            }
        }
        return null;
    }

    /**
     * The target transporter the user chose: the custom one of the job, else the one mapped to the target LU of the
     * source object or to a parent of it; null when none is chosen.
     */
    public TransporterHost getManuallyConfiguredTargetTransporter(SourceObject sourceObject, JobOptions options) throws Exception {
        // An explicit custom target transporter overrides any LU mapping. With CUSTOM but no host
        // set, the mappings are still consulted.
        if (options.getTransporterType() == JobOptions.TRANSPORTER_TYPE.CUSTOM && options.getTargetTransporterHost() != null) {
            return options.getTargetTransporterHost();
        }
        // With no target LU vid, or a vid that finds nothing, there is no manual choice.
        Identifiable targetLu = sourceObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetLuVid());
        if (targetLu == null) {
            return null;
        }
        // Passing the target LU list looks up the mapping of the LU itself, then of its parent
        // pools, its host and its cluster.
        TransporterMapping mapping = getCustomTransporterMapping(options, true, getTargetLuObjects(targetLu));
        return mapping == null ? null : mapping.getTransporterHost();
    }

    /**
     * Hot add attaches the target disks to the transporter machine, so its ESX host must reach every datastore the
     * target uses: the target storage of the source object and the datastores of the target machine.
     */
    public Boolean canUseHotAddForTarget(final EsxHost transporterEsx, final SourceObject sourceObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                // Collects the ids of every datastore the target writes to. These are the target
                // storage and, for an existing target machine, its configuration datastore and
                // each disk's datastore.
                Set<Long> targetDatastoreIds = new HashSet<>();
                Object targetStorage = sourceObject.getTargetStorageVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                if (targetStorage instanceof Datastore) {
                    targetDatastoreIds.add(((Datastore) targetStorage).getId());
                }
                Object targetVm = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (targetVm instanceof VirtualMachine) {
                    VirtualMachine vm = (VirtualMachine) targetVm;
                    if (vm.getConfigLocation() != null) {
                        targetDatastoreIds.add(vm.getConfigLocation().getId());
                    }
                    if (vm.getVirtualDisks() != null) {
                        for (VirtualDisk disk : vm.getVirtualDisks()) {
                            if (disk.getDatastore() != null) {
                                targetDatastoreIds.add(disk.getDatastore().getId());
                            }
                        }
                    }
                }
                Set<Long> reachable = new HashSet<>();
                EsxHost esxHost = gr.reattach(transporterEsx);
                if (esxHost.getDatastores() != null) {
                    for (Datastore datastore : esxHost.getDatastores()) {
                        reachable.add(datastore.getId());
                    }
                }
                // Returns true only when the host sees all the collected datastores. When none
                // were collected, containsAll of the empty set gives true. For example, target
                // datastores 5 and 7 with a host seeing 5, 7 and 9 give true, while a host seeing
                // only 5 gives false.
                return (T) Boolean.valueOf(reachable.containsAll(targetDatastoreIds));
            }
        });
    }

    /**
     * Keeps the LU and parent arrays free of nulls.
     */
    private static void addIfSet(List<Identifiable> list, @N Identifiable item) {
        if (item != null) {
            list.add(item);
        }
    }
}
