/*
 * Loads, reads and stores physical machines. The discover entry points first resolve the discovery
 * item and its transporter. They collect the host report over the network outside any write
 * transaction, parse it from JSON or key=value text, and reject it when it carries an error
 * message. Only then does a single write transaction create or reattach the machine, copy the
 * report onto it with apply and save it. apply updates the disk and volume collections in place,
 * matching them by reported identifiers so known rows keep their ids and unreported ones are
 * removed.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.physical.util.PhysicalWindowUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The physical machines of the inventory, read through the transporter installed on each of them.
 */
@Service
public class PhysicalMachineService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * The machine of the discovery item, or null before its first discovery.
     */
    @Transactional(readOnly = true)
    public PhysicalMachine getByDi(PhysicalDiscoveryItem di) {
        return gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<PhysicalMachine> getByBiosUuid(String biosUuid) {
        // Several machines may share one BIOS id, so all matches are returned.
        return gr.getMultipleByAttribute(PhysicalMachine.class, null, "biosGuid", biosUuid);
    }

    /**
     * The hardware and system of the machine as its transporter reports them now.
     */
    public CollectHostInfoResponse getHostInfo(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        try {
            // The item is resolved through the reattached machine inside a read transaction,
            // because the machine passed in may be detached and its discoveryItem association is
            // lazy.
            PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(gr.reattach(pm).getDiscoveryItem());
                }
            });
            // Only reads the report; nothing is saved, unlike discover.
            return collectHostInfo(di, physicalTransporterHostService.getTransporterOnPhysicalMachine(pm));
        } catch (PhysicalDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the machine through the transporter and stores what it reports.
     */
    public PhysicalMachine discover(DiscoverPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
        try {
            PhysicalMachine pm = request.getPhysicalMachine();
            PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(gr.reattach(pm).getDiscoveryItem());
                }
            });
            // Delegates to the three-argument discover, with the request's machine as the existing
            // one.
            return discover(di, pm, physicalTransporterHostService.getTransporterOnPhysicalMachine(pm));
        } catch (PhysicalDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the machine of the discovery item through the given transporter; the machine is created on the first
     * discovery.
     */
    public PhysicalMachine discover(PhysicalDiscoveryItem di, PhysicalMachine existing, TransporterHost th) throws PhysicalDiscoveryServiceException {
        try {
            // The network call happens before the write transaction opens, so a slow or failing
            // transporter does not hold one.
            CollectHostInfoResponse info = collectHostInfo(di, th);
            alerter.l7info(Options.prefixedBy(di), "physical.services.pm.info", di.getName(), String.valueOf(info));
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // A new machine gets its added time here; an existing one is reattached to
                    // this transaction's session.
                    PhysicalMachine pm = existing == null ? new PhysicalMachine().setAdded(DatetimeUtils.getCurrentDatetime()) : gr.reattach(existing);
                    apply(pm, info);
                    // Name and group are set from the item after apply, so they take precedence
                    // over anything in the report.
                    pm.setDiscoveryItem(gr.reattach(di))
                            .setName(di.getName())
                            .setGroup(gr.reattach(PhysicalUtils.getMachineGroup(di)))
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    // A successful report resets an earlier abnormal condition to NORMAL.
                    pm.setCondition(Hierarchical.CONDITION.NORMAL);
                    return (T) gr.save(pm);
                }
            });
        } catch (PhysicalDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    private CollectHostInfoResponse collectHostInfo(PhysicalDiscoveryItem di, TransporterHost th) throws Exception {
        // A null transporter fails the discovery with a message naming the item.
        if (th == null) {
            throw new PhysicalDiscoveryServiceException(Lang.get("physical.services.pm.no.transporter", di.getName()));
        }
        Credential credential = physicalDiscoveryItemService.getCredentials(di);
        // Sends the item's credentials and its proxy transporter along with the request.
        String output = transporterDiscoveryService.collectHostInfo(th, credential, PhysicalUtils.getProxyTransporter(gr, di));
        CollectHostInfoResponse info = parseHostInfo(output);
        // A report that parsed but carries an error message fails the discovery before anything is
        // stored.
        if (info.getErrorMessage() != null) {
            throw new PhysicalDiscoveryServiceException(Lang.get("physical.services.pm.info.failed", di.getName(), info.getErrorMessage()));
        }
        return info;
    }

    /**
     * Linux transporters answer with the report as JSON, Windows ones with the key=value output of their script.
     */
    static CollectHostInfoResponse parseHostInfo(String output) {
        // Leading whitespace is ignored: output that begins with "{" after trimming goes to Gson,
        // and any other text, null included, goes to the Windows key=value parser.
        if (output != null && output.trim().startsWith("{")) {
            return SerializationUtils.getSharedGsonInstance().fromJson(output, CollectHostInfoResponse.class);
        }
        return PhysicalWindowUtils.parseHostInfoResponse(output);
    }

    /**
     * Copies the report onto the machine: system, BIOS id, memory (MiB), processors, addresses, and the disks with
     * their volumes (kept by device, so that the ids of known disks stay).
     */
    static void apply(PhysicalMachine pm, CollectHostInfoResponse info) {
        // Anything but a WINDOWS report, including a missing OS type, is treated as Linux.
        boolean windows = info.getOsType() == CollectHostInfoResponse.OS_TYPE.WINDOWS;
        // The BIOS id fills both biosGuid and uuid, power is always set ON, and null CPU names and
        // NIC addresses are dropped.
        pm.setType(windows ? PhysicalMachine.TYPE.WINDOWS : PhysicalMachine.TYPE.LINUX)
                .setOsType(windows ? PhysicalMachine.OS_TYPE.WINDOWS : PhysicalMachine.OS_TYPE.LINUX)
                .setOsName(info.getOsName())
                .setOsVersion(info.getOsVersion())
                .setHostname(info.getHostName())
                .setBiosGuid(info.getBiosId())
                .setUuid(info.getBiosId())
                .setMemorySize(info.getMemorySize())
                .setPowerState(PhysicalMachine.POWER_STATE.ON)
                .setCpus(info.getCpus().stream().map(CollectHostInfoResponse.Cpu::getName).filter(Objects::nonNull).collect(Collectors.toList()))
                .setIpAddresses(info.getNics().stream().map(CollectHostInfoResponse.Nic::getIp).filter(Objects::nonNull).collect(Collectors.toList()));
        // Collects this report's disks, reused or new, in report order.
        List<Disk> disks = new ArrayList<>();
        long capacityKb = 0;
        for (CollectHostInfoResponse.Disk reported : info.getDisks()) {
            // Matched by disk identifier against the reported id; a reported disk with no known
            // match gets a new Disk.
            Disk disk = pm.getDisks().stream().filter(d -> Objects.equals(d.getDiskIdentifier(), reported.getId())).findFirst().orElse(new Disk());
            // Integer division: a size of 2147483648 becomes 2097152, and a missing size counts as
            // 0.
            long sizeKb = reported.getSize() == null ? 0 : reported.getSize() / 1024;
            // The name falls back to the reported id, the controller type defaults to UNKNOWN, and
            // either cluster flag marks a cluster disk.
            disk.setName(reported.getName() == null ? reported.getId() : reported.getName())
                    .setDiskIdentifier(reported.getId())
                    .setCapacityInKb(sizeKb)
                    .setAllocatedInKb(sizeKb)
                    .setControllerType(reported.getControllerType() == null ? Disk.CONTROLLER_TYPE.UNKNOWN : Disk.CONTROLLER_TYPE.valueOf(reported.getControllerType().name()))
                    .setType(reported.getType() == null ? null : Disk.TYPE.valueOf(reported.getType().name()))
                    .setClusterDisk(reported.isCluster() || reported.isCsv())
                    .setPhysicalMachine(pm);
            disk.setCondition(Hierarchical.CONDITION.NORMAL);
            List<Volume> volumes = new ArrayList<>();
            // Volumes arrive in one flat list; only those whose disk id equals this disk's
            // reported id are taken.
            for (CollectHostInfoResponse.Volume reportedVolume : info.getVolumes()) {
                if (!Objects.equals(reportedVolume.getDiskId(), reported.getId())) {
                    continue;
                }
                // Matched by uuid; a reported volume with no uuid reuses the first known volume
                // that has none.
                Volume volume = disk.getVolumes().stream().filter(v -> Objects.equals(v.getVolumeIdentifier(), reportedVolume.getUuid())).findFirst()
                        .orElse(new Volume());
                volume.setName(reportedVolume.getName())
                        .setVolumeIdentifier(reportedVolume.getUuid())
                        .setVolumePath(reportedVolume.getDriveLetter() != null ? reportedVolume.getDriveLetter() : reportedVolume.getPath())
                        .setFileSystem(reportedVolume.getFileSystem())
                        .setCapacityInKb(reportedVolume.getSize() / 1024)
                        .setAllocatedInKb(reportedVolume.getSize() / 1024)
                        .setBoot(reportedVolume.isBoot())
                        .setSnapshotReadSupport(true)
                        .setSkipSupport(true)
                        .setDisk(disk);
                volumes.add(volume);
            }
            // Edited in place: known volumes missing from this report are removed, reused ones
            // keep their place, and new ones are appended once each even if reused twice.
            disk.getVolumes().retainAll(volumes);
            volumes.stream().filter(v -> !disk.getVolumes().contains(v)).forEach(disk.getVolumes()::add);
            // Disks of 1048576 and 2048 give a capacityKb of 1050624.
            capacityKb += sizeKb;
            disks.add(disk);
        }
        // The same in-place update for the disks; with orphanRemoval on the mapping, disks dropped
        // here are deleted when the machine is saved.
        pm.getDisks().retainAll(disks);
        disks.stream().filter(d -> !pm.getDisks().contains(d)).forEach(pm.getDisks()::add);
        // Machine capacity and allocation both take the disk sum; volume sizes do not enter it.
        pm.setCapacityKb(capacityKb).setAllocatedKb(capacityKb);
    }
}
