/*
 * Takes a transporter host record whose VMware deployment info names the placement, and turns it
 * into a running appliance with the transporter installed. deploy fetches the OVA package and
 * opens one vSphere session for the import, the power-on and the address discovery. It closes that
 * session, accounts the new machine in the inventory, and only then installs over SSH to the
 * address it found. The import reads the OVA twice as a tar: once for the OVF descriptor, and once
 * to stream the disk files to the device URLs of an HttpNfcLease. upgrade, remove and
 * createMetadata work on an appliance that deploy already recorded, reading username, password and
 * SSH port from the same deployment info.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.RemoveVmwareDeploymentInfoRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.OvfNetworkMapping;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Deploys the transporter appliance (the OVA package) as a machine of a vCenter or ESXi server: the package is
 * imported onto the chosen host or cluster, datastore and network, with the network settings and a generated password
 * as properties of the appliance; the machine is powered on and the transporter is installed into it over SSH.
 */
@Service
public class VmwareTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Properties of the appliance that its first boot applies.
     */
    private static final String PROPERTY_PASSWORD = "password";
    /**
     * The mode properties carry the enum name; the address, mask and gateway keys, and the DNS
     * server keys, are sent only in the STATIC modes.
     */
    private static final String PROPERTY_IP_MODE = "ip.mode";
    private static final String PROPERTY_IP_ADDRESS = "ip.address";
    private static final String PROPERTY_SUBNET_MASK = "ip.netmask";
    private static final String PROPERTY_GATEWAY = "ip.gateway";
    private static final String PROPERTY_DNS_MODE = "dns.mode";
    private static final String PROPERTY_PRIMARY_DNS = "dns.primary";
    private static final String PROPERTY_SECONDARY_DNS = "dns.secondary";

    /**
     * Five minutes, used for each of the three timeouts of the upload client; 300000 fits an int.
     */
    private static final int HTTP_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(5);
    /**
     * Upper bound on waiting for the lease to leave INITIALIZING.
     */
    private static final long LEASE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Upper bound on waiting for the guest to report an address.
     */
    private static final long ADDRESS_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Poll step of both waits; ten minutes at five seconds gives about 120 polls.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Accounts the imported machine by its managed object id, so the transporter host can point at
     * an inventory VirtualMachine.
     */
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine getTransporterVm(TransporterHost th) {
        // A transporter host without VMware deployment info has no machine here and gives null.
        VmwareDeploymentInfo deploymentInfo = gr.reattach(th).getVmwareDeploymentInfo();
        return deploymentInfo == null ? null : deploymentInfo.getVm();
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        TransporterHost localTh = gr.reattach(th);
        VmwareDeploymentInfo deploymentInfo = localTh.getVmwareDeploymentInfo();
        // There is no SSH info without deployment info or a username, since the credentials come
        // only from there.
        if (deploymentInfo == null || deploymentInfo.getUsername() == null) {
            return null;
        }
        return getSshConnectionInfo(localTh.getHost(), deploymentInfo.getSshPort(),
                new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()));
    }

    /**
     * Imports and starts the appliance, then installs the transporter into it; the transporter takes the address the
     * machine reports (or the static one it was given).
     */
    public DeployTransporterResponse deploy(DeployVmwareTransporterRequest request) throws VmwareTransporterDeploymentServiceException {
        // The host is reattached up front so that its name and deployment info can be read; that
        // host prefixes each alert.
        TransporterHost th = gr.reattach(request.getTransporterHost());
        ProgressListener pl = request.getProgressListener();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "vmware.services.transporter.deployment.start", th.getName());
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            // The password is generated once and saved before the import, because createProperties
            // hands it to the appliance; a later deploy of the same host reuses it. deploymentInfo
            // is read again from the saved host.
            if (deploymentInfo.getPassword() == null) {
                deploymentInfo.setPassword(createPassword());
                th = gr.save(th);
                deploymentInfo = th.getVmwareDeploymentInfo();
            }
            // The package download gets the first tenth of the progress; the import takes 10 to
            // 50, the wait for an address 50 to 60, and the SSH install 60 to 100.
            File ova = packageStorageService.getPackage(new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.OVA)
                    .setDownload(true)
                    .setProgressListener(pl.withSpan(0, 10))).getPackageFile();
            // A stop requested during the download ends the run here, before anything is created
            // on the server.
            pl.assertNotStopped();

            Datastore datastore = deploymentInfo.getDatastore();
            String address;
            String morId;
            // The session closes when this block ends, before inventory accounting and SSH, which
            // need only the id and the address kept from inside it.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, datastore.getDiscoveryItem())) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = importOva(si, th, deploymentInfo, ova, pl.withSpan(10, 50));
                morId = vmwareVm.getMOR().getValue();
                // The power-on must succeed before the address wait starts, since checkTask throws
                // on any other result.
                checkTask(vmwareVm.powerOnVM_Task(null));
                address = waitForAddress(vmwareVm, deploymentInfo, pl.withSpan(50, 60));
            }
            // The machine is accounted in the datacenter of the chosen datastore.
            VirtualMachine vm = vmwareDiscoveryService.accountVirtualMachine(new AccountVirtualMachineRequest(morId, datastore.getDatacenter())).getVm();
            // The host is reattached after accounting and saved with the machine and the address,
            // so both are recorded even if the SSH install then fails.
            th = gr.reattach(th);
            th.getVmwareDeploymentInfo().setVm(vm);
            th.setHostNoRollback(address);
            th = gr.save(th);

            // The credentials come from the deployment info read before the import, which already
            // holds the password.
            DeployTransporterResponse response = deployTransporterSsh(pl.withSpan(60, 100), address,
                    new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()), th, deploymentInfo.getSshPort());
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "vmware.services.transporter.deployment.done", th.getName(), address);
            return response;
        } catch (Throwable t) {
            // Every failure is alerted against the host and rethrown wrapped; a machine already
            // imported is not removed here.
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "vmware.services.transporter.deployment.failed", th.getName(), Utils.getDescription(t));
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Installs the current transporter over the one the appliance runs.
     */
    public UpgradeTransporterResponse upgrade(UpgradeVmwareTransporterRequest request) throws VmwareTransporterDeploymentServiceException {
        TransporterHost th = gr.reattach(request.getTransporterHost());
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", th.getName());
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            // The target address is the host field that deploy set from the appliance's address.
            DeployTransporterResponse response = deployTransporterSsh(request.getProgressListener(), th.getHost(),
                    new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()), th, deploymentInfo.getSshPort());
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", Utils.getDescription(t));
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Powers the appliance off and deletes it with its files; one that is already gone is left so.
     */
    public void remove(RemoveVmwareDeploymentInfoRequest request) throws VmwareTransporterDeploymentServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, request.getDi())) {
            // The machine is found by the managed object id the request carries, on the session of
            // its discovery item.
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(request.getVmMorId(), si);
            try {
                // The machine is powered off first, then destroyed; a failed destroy task throws
                // through checkTask.
                VmwareUtils.powerOffProperly(vmwareVm);
                checkTask(vmwareVm.destroy_Task());
            } catch (ManagedObjectNotFound e) {
                alerter.l7info("vmware.services.transporter.deployment.vm.gone", request.getVmMorId());
            }
        } catch (Throwable t) {
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * The package the user downloads for a deployed appliance: its password and a description of the transporter, in
     * a zip in the temporary folder. The caller deletes it once it is sent.
     */
    public File createMetadata(TransporterHost th) throws VmwareTransporterDeploymentServiceException {
        try {
            TransporterHost localTh = gr.reattach(th);
            VmwareDeploymentInfo deploymentInfo = localTh.getVmwareDeploymentInfo();
            // A linked map keeps the keys in insertion order in the pretty-printed JSON.
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("name", localTh.getName());
            metadata.put("vid", InventoryTypeService.toVid(localTh));
            metadata.put("description", localTh.getDescription());
            metadata.put("host", localTh.getHost());
            metadata.put("port", localTh.getPort());
            metadata.put("sshPort", deploymentInfo.getSshPort());
            metadata.put("username", deploymentInfo.getUsername());

            // createTempFile puts the zip in the default temporary folder, with a random name
            // between the prefix and the suffix.
            File zipFile = File.createTempFile("vmware-transporter-", ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // The password entry is written only when a password exists; the JSON entry is
                // always written.
                if (deploymentInfo.getPassword() != null) {
                    addEntry(zos, VmwareTransporterDeploymentConstants.FILE_PASSWORD, deploymentInfo.getPassword());
                }
                addEntry(zos, VmwareTransporterDeploymentConstants.FILE_METADATA,
                        SerializationUtils.createGsonSerializer().setPrettyPrinting().create().toJson(metadata));
            }
            // The download flag is set and saved only after the zip is closed; a failure before
            // that leaves it unset.
            deploymentInfo.setWasInfoDownloaded(true);
            gr.save(localTh);
            return zipFile;
        } catch (Throwable t) {
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    // *****************************************************************************************************************
    // import
    // *****************************************************************************************************************

    /**
     * Creates the machine from the descriptor of the package, then sends the disks of the package to the lease. A
     * failed transfer aborts the lease, which takes the half-made machine away.
     */
    private com.vmware.vim25.mo.VirtualMachine importOva(ServiceInstance si, TransporterHost th, VmwareDeploymentInfo deploymentInfo,
                                                         File ova, ProgressListener pl) throws Exception {
        // Placement: a given cluster wins, otherwise the host's parent compute resource, and with
        // neither the import cannot start. The host, if any, still goes into the import spec and
        // the import call.
        HostSystem host = deploymentInfo.getEsxHost() == null ? null : VmwareUtils.createHostSystem(deploymentInfo.getEsxHost().getMorId(), si);
        ComputeResource computeResource = deploymentInfo.getCluster() != null
                ? VmwareUtils.createCluster(deploymentInfo.getCluster().getMorId(), si)
                : host == null ? null : (ComputeResource) host.getParent();
        if (computeResource == null) {
            throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.deployment.no.placement"));
        }
        // The machine lands in the root resource pool of the chosen compute resource.
        ResourcePool resourcePool = computeResource.getResourcePool();
        com.vmware.vim25.mo.Datastore datastore = VmwareUtils.createDs(deploymentInfo.getDatastore().getMorId(), si);

        String descriptor = readDescriptor(ova);
        OvfCreateImportSpecParams params = new OvfCreateImportSpecParams();
        params.setEntityName(th.getName());
        params.setHostSystem(host == null ? null : host.getMOR());
        params.setDiskProvisioning(VmwareTransporterDeploymentConstants.VA_DISK_TYPE);
        params.setPropertyMapping(createProperties(deploymentInfo));
        List<OvfNetworkMapping> networkMappings = new ArrayList<>();
        // Every network named in the descriptor maps to the one chosen network, so a package with
        // two networks gets both on it.
        for (String networkName : readNetworkNames(descriptor)) {
            OvfNetworkMapping mapping = new OvfNetworkMapping();
            mapping.setName(networkName);
            mapping.setNetwork(VmwareUtils.createNet(deploymentInfo.getNetwork().getMorId(), si).getMOR());
            networkMappings.add(mapping);
        }
        params.setNetworkMapping(networkMappings.toArray(new OvfNetworkMapping[0]));

        // createImportSpec checks the descriptor against the target; only the first error it
        // reports is shown.
        OvfCreateImportSpecResult spec = si.getOvfManager().createImportSpec(descriptor, resourcePool, datastore, params);
        if (spec.getError() != null && spec.getError().length > 0) {
            throw new VmwareTransporterDeploymentServiceException(
                    Lang.get("vmware.services.transporter.deployment.import.failed", spec.getError()[0].getLocalizedMessage()));
        }
        // The machine is placed in the VM folder of the datacenter that holds the chosen
        // datastore.
        com.vmware.vim25.mo.Datacenter dc = VmwareUtils.createDc(deploymentInfo.getDatastore().getDatacenter().getMorId(), si);
        // importVApp gets the host, which is null when a cluster was chosen without one.
        HttpNfcLease lease = resourcePool.importVApp(spec.getImportSpec(), dc.getVmFolder(), host);
        // The lease must be READY before its info, with the device URLs, is read.
        waitForLease(lease);
        HttpNfcLeaseInfo leaseInfo = lease.getInfo();
        // Any failure during the upload, a stop from the listener included, aborts the lease with
        // the failure's description and is rethrown.
        try {
            uploadDisks(si, ova, spec.getFileItem(), leaseInfo.getDeviceUrl(), lease, pl);
            // Complete is called only after every file was sent, which finishes the import.
            lease.httpNfcLeaseComplete();
        } catch (Throwable t) {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setLocalizedMessage(Utils.getDescription(t));
            lease.httpNfcLeaseAbort(fault);
            throw t;
        }
        // The lease's entity is the machine the import created.
        return VmwareUtils.createVm(leaseInfo.getEntity().getValue(), si);
    }

    private void waitForLease(HttpNfcLease lease) throws Exception {
        long deadline = System.currentTimeMillis() + LEASE_TIMEOUT_MS;
        // Polls while the lease is INITIALIZING; any other state, or the deadline, ends the loop.
        while (lease.getState() == HttpNfcLeaseState.INITIALIZING && System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_INTERVAL_MS);
        }
        // Only READY passes. The message is the lease's error, or its state when there is none, so
        // a timeout reports INITIALIZING.
        if (lease.getState() != HttpNfcLeaseState.READY) {
            throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.deployment.import.failed",
                    lease.getError() == null ? lease.getState() : lease.getError().getLocalizedMessage()));
        }
    }

    /**
     * Sends each file the import needs to the device URL of its file item, in the order the package holds them.
     */
    private void uploadDisks(ServiceInstance si, File ova, OvfFileItem[] fileItems, HttpNfcLeaseDeviceUrl[] deviceUrls,
                             HttpNfcLease lease, ProgressListener pl) throws Exception {
        Map<String, String> urlByPath = new HashMap<>();
        long total = 0;
        // Null file items are treated as none, so no file is uploaded.
        for (OvfFileItem item : fileItems == null ? new OvfFileItem[0] : fileItems) {
            for (HttpNfcLeaseDeviceUrl deviceUrl : deviceUrls) {
                // A file item matches the device URL whose import key equals its device id; a "*"
                // in that URL is replaced by the host of the current server connection.
                if (deviceUrl.getImportKey().equals(item.getDeviceId())) {
                    urlByPath.put(item.getPath(), deviceUrl.getUrl().replace("*", si.getServerConnection().getUrl().getHost()));
                }
            }
            // The total counts the sizes of all file items, with a missing size counted as 0.
            total += item.getSize() == null ? 0 : item.getSize();
        }
        long sent = 0;
        try (CloseableHttpClient client = HttpClientUtils.createHttpClient(HTTP_TIMEOUT_MS, HTTP_TIMEOUT_MS, HTTP_TIMEOUT_MS, true);
             TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(ova))) {
            // The OVA is read again from the start; entries that no file item asks for are
            // skipped.
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                String url = urlByPath.get(entry.getName());
                if (url == null) {
                    continue;
                }
                // A stop request is checked before each file, and a stop then aborts the lease
                // through importOva.
                pl.assertNotStopped();
                HttpPut put = new HttpPut(url);
                // The PUT carries the vSphere session of the service instance as its cookie.
                put.setHeader("Cookie", si.getServerConnection().getSessionStr());
                // The entity reads the bytes of the current tar entry; the close shield keeps the
                // HTTP client from closing the tar stream, which must stay open for the next
                // entry.
                put.setEntity(new InputStreamEntity(CloseShieldInputStream.wrap(tar), entry.getSize()));
                put.setHeader("Content-Type", "application/x-vnd.vmware-streamVmdk");
                try (CloseableHttpResponse response = client.execute(put)) {
                    int status = response.getStatusLine().getStatusCode();
                    // Any status outside 200 to 299 throws, which makes importOva abort the lease.
                    if (status / 100 != 2) {
                        throw new IOException("upload of " + entry.getName() + ": HTTP " + status);
                    }
                }
                sent += entry.getSize();
                // Progress is cumulative: with a 300 MB total and 150 MB sent it is 50; a zero
                // total reports 100, and the value is capped at 100.
                int percent = total == 0 ? 100 : (int) Math.min(100, sent * 100 / total);
                lease.httpNfcLeaseProgress(percent);
                pl.report(percent);
            }
        }
    }

    private static String readDescriptor(File ova) throws IOException, VmwareTransporterDeploymentServiceException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(ova))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                // The first entry ending in .ovf, in any letter case, is the descriptor; the tar
                // stream then yields only the bytes of that entry.
                if (entry.getName().toLowerCase().endsWith(".ovf")) {
                    return IOUtils.toString(tar, StandardCharsets.UTF_8);
                }
            }
        }
        // A package without a descriptor fails with the package file name.
        throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.deployment.import.failed", ova.getName()));
    }

    private static List<String> readNetworkNames(String descriptor) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness with the "*" namespace finds Network elements under any prefix. The
        // name is read by its qualified attribute name; elements without it give an empty string
        // and are skipped.
        factory.setNamespaceAware(true);
        NodeList networks = factory.newDocumentBuilder().parse(new InputSource(new StringReader(descriptor)))
                .getElementsByTagNameNS("*", "Network");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < networks.getLength(); i++) {
            String name = ((Element) networks.item(i)).getAttribute("ovf:name");
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static KeyValue[] createProperties(VmwareDeploymentInfo deploymentInfo) {
        List<KeyValue> properties = new ArrayList<>();
        // addProperty drops null values, so an unset mode or address sends no key at all.
        addProperty(properties, PROPERTY_PASSWORD, deploymentInfo.getPassword());
        addProperty(properties, PROPERTY_IP_MODE, deploymentInfo.getIpConfigurationMode() == null ? null : deploymentInfo.getIpConfigurationMode().name());
        if (deploymentInfo.getIpConfigurationMode() == VmwareDeploymentInfo.IP_CONFIGURATION_MODE.STATIC) {
            addProperty(properties, PROPERTY_IP_ADDRESS, deploymentInfo.getIpAddress());
            addProperty(properties, PROPERTY_SUBNET_MASK, deploymentInfo.getSubnetMask());
            addProperty(properties, PROPERTY_GATEWAY, deploymentInfo.getDefaultGateway());
        }
        addProperty(properties, PROPERTY_DNS_MODE, deploymentInfo.getDnsConfigurationMode() == null ? null : deploymentInfo.getDnsConfigurationMode().name());
        if (deploymentInfo.getDnsConfigurationMode() == VmwareDeploymentInfo.DNS_CONFIGURATION_MODE.STATIC) {
            addProperty(properties, PROPERTY_PRIMARY_DNS, deploymentInfo.getPrimaryDns());
            addProperty(properties, PROPERTY_SECONDARY_DNS, deploymentInfo.getSecondaryDns());
        }
        return properties.toArray(new KeyValue[0]);
    }

    private static void addProperty(List<KeyValue> properties, String key, String value) {
        if (value != null) {
            KeyValue property = new KeyValue();
            property.setKey(key);
            property.setValue(value);
            properties.add(property);
        }
    }

    /**
     * The static address the appliance was given, or the first one its guest reports.
     */
    private String waitForAddress(com.vmware.vim25.mo.VirtualMachine vmwareVm, VmwareDeploymentInfo deploymentInfo, ProgressListener pl)
            throws Exception {
        // A static address is returned at once without waiting for the guest; a static mode
        // without an address falls through to polling.
        if (deploymentInfo.getIpConfigurationMode() == VmwareDeploymentInfo.IP_CONFIGURATION_MODE.STATIC && deploymentInfo.getIpAddress() != null) {
            return deploymentInfo.getIpAddress();
        }
        long deadline = System.currentTimeMillis() + ADDRESS_TIMEOUT_MS;
        // Each round checks for a stop, then returns the first address the guest reports.
        while (System.currentTimeMillis() < deadline) {
            pl.assertNotStopped();
            if (vmwareVm.getGuest() != null && vmwareVm.getGuest().getIpAddress() != null) {
                return vmwareVm.getGuest().getIpAddress();
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
        // Ten minutes without an address fails with the machine's name.
        throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.deployment.no.address", vmwareVm.getName()));
    }

    private static void checkTask(Task task) throws Exception {
        // Blocks until the task ends; any result other than success, in any letter case, throws
        // with the task's failure reason.
        if (!"success".equalsIgnoreCase(task.waitForTask())) {
            throw new VmwareTransporterDeploymentServiceException(VmwareUtils.getTaskFailureReason(task));
        }
    }

    private static void addEntry(ZipOutputStream zos, String name, String content) throws IOException {
        // Each entry holds the UTF-8 bytes of its text.
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
