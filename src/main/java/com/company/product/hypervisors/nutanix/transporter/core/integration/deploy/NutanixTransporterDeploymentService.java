/*
 * Creates, upgrades, removes and describes transporter appliances on Nutanix. deploy runs the
 * whole chain: it makes sure a password exists, downloads the appliance disk and uploads it as an
 * image. It then builds a machine whose disk clones that image, powers it on, waits for an
 * address, records machine and address on the transporter host, and installs over SSH. upgrade
 * reuses the SSH install with the stored address and credentials, remove destroys the machine, and
 * createMetadata zips the details for the user. The TransporterHost is reattached through gr
 * before it is read or changed.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ImageService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.RemoveNutanixDeploymentInfoRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.UpgradeNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Deploys the transporter appliance on a Nutanix cluster: its disk goes up as an image, a machine is made from a clone
 * of it and started, and the transporter is installed into it over SSH.
 */
@Service
public class NutanixTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Ten minutes, 600000 ms, is the longest waitForAddress polls. With the 5000 ms interval that
     * allows about 120 polls, fewer when each VM read takes time.
     */
    private static final long ADDRESS_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * gr, alerter and packageStorageService, used below, come from the base class hierarchy; only
     * these three Nutanix services are injected here.
     */
    @Autowired
    private ImageService imageService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine getTransporterVm(TransporterHost th) {
        // The host is reattached before its deployment info is read. A host without deployment
        // info has no transporter VM, so the result is null.
        NutanixDeploymentInfo deploymentInfo = gr.reattach(th).getNutanixDeploymentInfo();
        return deploymentInfo == null ? null : deploymentInfo.getVm();
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        TransporterHost localTh = gr.reattach(th);
        NutanixDeploymentInfo deploymentInfo = localTh.getNutanixDeploymentInfo();
        // Without deployment info or a username there is no SSH access to offer, so the result is
        // null. Otherwise the inherited builder combines the host's stored address, the
        // deployment's SSH port and its credentials.
        if (deploymentInfo == null || deploymentInfo.getUsername() == null) {
            return null;
        }
        return getSshConnectionInfo(localTh.getHost(), deploymentInfo.getSshPort(),
                new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()));
    }

    /**
     * Uploads the appliance disk, creates and starts the machine on the chosen container and network, then installs
     * the transporter into it; the transporter takes the address the machine reports (or the static one it was given).
     */
    public DeployTransporterResponse deploy(DeployNutanixTransporterRequest request) throws NutanixTransporterDeploymentServiceException {
        TransporterHost th = gr.reattach(request.getTransporterHost());
        ProgressListener pl = request.getProgressListener();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "nutanix.services.transporter.deployment.start", th.getName());
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // A host without deployment info fails here and ends in the catch. A password is
            // generated only when none is stored, and it is saved at once, before the long steps.
            // deploymentInfo is then read again from the saved host, so the SSH step later uses
            // that copy.
            if (deploymentInfo.getPassword() == null) {
                deploymentInfo.setPassword(createPassword());
                th = gr.save(th);
                deploymentInfo = th.getNutanixDeploymentInfo();
            }
            // One listener is split into spans: 0 to 10 for the download, 10 to 40 for the upload,
            // 40 to 60 for the address wait and 60 to 100 for the SSH install. The power-on wait
            // gets the unspanned listener.
            File disk = packageStorageService.getPackage(new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.DISK)
                    .setDownload(true)
                    .setProgressListener(pl.withSpan(0, 10))).getPackageFile();
            // A stop is checked for between the long steps, before the next one starts.
            pl.assertNotStopped();

            NutanixDiscoveryItem di = deploymentInfo.getDi();
            String containerUuid = deploymentInfo.getStorageContainer().getUuid();
            // A random UUID in the image name keeps images from repeated deployments apart. The
            // image and the VM both use the container chosen in the deployment info.
            CreateImageResponse image = imageService.createImage(new CreateImageRequest()
                    .setImageName(MessageFormat.format(NutanixTransporterDeploymentConstants.TRANSPORTER_DISK_IMAGE_NAME, UUID.randomUUID().toString()))
                    .setDescription(th.getName())
                    .setStorageContainerUuid(containerUuid)
                    .setDiscoveryItem(di)
                    .setImageFile(disk)
                    .setUploadFile(true)
                    .setProgressListener(pl.withSpan(10, 40)));
            pl.assertNotStopped();

            // The VM gets a single disk cloned from the uploaded image's disk and a single NIC on
            // the chosen network. Memory and CPU come from the deployment constants.
            GetDtoUhuraVmConfigDTO nutanixVm = virtualMachineService.createVirtualMachine(new CreateVirtualMachineRequest()
                    .setName(th.getName())
                    .setDescription(th.getDescription())
                    .setMemoryInMb(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_MEMORY)
                    .setNumVirtualCpu(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_VIRTUAL_CPU)
                    .setNumCoresPerVirtualCpu(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_CORE_PER_VIRTUAL_CPU)
                    .setStorageContainerUuid(containerUuid)
                    .setDisks(Collections.singletonList(new CreateDtoUhuraVMDiskDTO().vmDiskClone(image.getVmDiskId())))
                    .setNics(Collections.singletonList(new CreateDtoAcropolisVMNicSpecDTO().networkUuid(deploymentInfo.getNetwork().getUuid())))
                    .setDiscoveryItem(di)).getVm();

            ApiClient2 apiClient = NutanixUtils.createApiClient(di);
            // The power-on request returns a task id. checkTask blocks until that task ends and
            // throws unless it succeeded, so the address wait starts only after a successful
            // power-on.
            checkTask(new VmsApi(apiClient).setPowerState(nutanixVm.getUuid(),
                    new CreateDtoUhuraVMPowerStateDTO().transition(CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON)).getTaskUuid(), apiClient, pl);
            String address = waitForAddress(apiClient, nutanixVm, deploymentInfo, pl.withSpan(40, 60));

            // The new VM is accounted into the inventory so the host can hold the inventory VM.
            // The address becomes the host's address before the SSH install connects to it, and th
            // is reattached first because it is changed and saved.
            VirtualMachine vm = nutanixDiscoveryService.accountVirtualMachine(new AccountVirtualMachineRequest(nutanixVm, di)).getVm();
            th = gr.reattach(th);
            th.getNutanixDeploymentInfo().setVm(vm);
            th.setHostNoRollback(address);
            th = gr.save(th);

            // The credentials and SSH port come from deploymentInfo as read after the password was
            // saved.
            DeployTransporterResponse response = deployTransporterSsh(pl.withSpan(60, 100), address,
                    new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()), th, deploymentInfo.getSshPort());
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "nutanix.services.transporter.deployment.done", th.getName(), address);
            return response;
        } catch (Throwable t) {
            // Any failure, errors included, is reported against the transporter host with its
            // description and then rethrown wrapped.
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "nutanix.services.transporter.deployment.failed", th.getName(),
                    Utils.getDescription(t));
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Installs the current transporter over the one the appliance runs.
     */
    public UpgradeTransporterResponse upgrade(UpgradeNutanixTransporterRequest request) throws NutanixTransporterDeploymentServiceException {
        TransporterHost th = gr.reattach(request.getTransporterHost());
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", th.getName());
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // Connects to the address stored on the host, reusing the stored credentials and SSH
            // port. Only the key of the install response is passed on, together with SUCCEEDED.
            DeployTransporterResponse response = deployTransporterSsh(request.getProgressListener(), th.getHost(),
                    new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()), th, deploymentInfo.getSshPort());
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", Utils.getDescription(t));
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Deletes the appliance with its disks; one that is already gone is left so.
     */
    public void remove(RemoveNutanixDeploymentInfoRequest request) throws NutanixTransporterDeploymentServiceException {
        try {
            VirtualMachine vm = request.getVm();
            // A request without a VM does nothing.
            if (vm == null) {
                return;
            }
            try {
                virtualMachineService.destroyVm(vm);
            } catch (Exception e) {
                // A 404 from the API at the root of the failure means the VM is already gone, and
                // that is only logged. Any other code, or a root cause that is not an
                // ApiException, is rethrown and wrapped below. The instanceof test comes first, so
                // the cast cannot fail.
                if (!(Utils.getRootCause(e) instanceof ApiException) || ((ApiException) Utils.getRootCause(e)).getCode() != 404) {
                    throw e;
                }
                alerter.l7info("nutanix.services.transporter.deployment.vm.gone", vm.getUuid());
            }
        } catch (Throwable t) {
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * The package the user downloads for a deployed appliance: its password and a description of the transporter, in
     * a zip in the temporary folder. The caller deletes it once it is sent.
     */
    public File createMetadata(TransporterHost th) throws NutanixTransporterDeploymentServiceException {
        try {
            TransporterHost localTh = gr.reattach(th);
            NutanixDeploymentInfo deploymentInfo = localTh.getNutanixDeploymentInfo();
            // The LinkedHashMap keeps the JSON keys in insertion order. The metadata carries no
            // password; the password goes into a separate entry.
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("name", localTh.getName());
            metadata.put("vid", InventoryTypeService.toVid(localTh));
            metadata.put("description", localTh.getDescription());
            metadata.put("host", localTh.getHost());
            metadata.put("port", localTh.getPort());
            metadata.put("sshPort", deploymentInfo.getSshPort());
            metadata.put("username", deploymentInfo.getUsername());

            // The zip is created in the default temporary directory under a unique name, such as
            // nutanix-transporter-123.zip.
            File zipFile = File.createTempFile("nutanix-transporter-", ".zip");
            // The stream is closed, finishing the zip, before the flag is set and saved, so a
            // failure while writing leaves the flag unset.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // The password entry is written only when a password is stored; the metadata entry
                // is always written.
                if (deploymentInfo.getPassword() != null) {
                    addEntry(zos, NutanixTransporterDeploymentConstants.FILE_PASSWORD, deploymentInfo.getPassword());
                }
                addEntry(zos, NutanixTransporterDeploymentConstants.FILE_METADATA,
                        SerializationUtils.createGsonSerializer().setPrettyPrinting().create().toJson(metadata));
            }
            // The flag is set on the reattached copy and saved with the host.
            deploymentInfo.setWasInfoDownloaded(true);
            gr.save(localTh);
            return zipFile;
        } catch (Throwable t) {
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * The static address the appliance was given, or the first one its network cards report.
     */
    private String waitForAddress(ApiClient2 apiClient, GetDtoUhuraVmConfigDTO nutanixVm, NutanixDeploymentInfo deploymentInfo, ProgressListener pl)
            throws Exception {
        // A static configuration with an address skips polling entirely. Static mode without an
        // address falls through to polling like any other mode.
        if (deploymentInfo.getIpConfigurationMode() == NutanixDeploymentInfo.IP_CONFIGURATION_MODE.STATIC && deploymentInfo.getIpAddress() != null) {
            return deploymentInfo.getIpAddress();
        }
        long deadline = System.currentTimeMillis() + ADDRESS_TIMEOUT_MS;
        // Each pass checks for a stop, reads the VM again and returns the first NIC address in NIC
        // order. With none yet it sleeps 5 s and tries again until the deadline.
        while (System.currentTimeMillis() < deadline) {
            pl.assertNotStopped();
            GetDtoUhuraVmConfigDTO current = NutanixUtils.getVm(apiClient, nutanixVm.getUuid(), false, true);
            if (current.getVmNics() != null) {
                for (GetDtoUhuraVmConfigDTO.VmNicInfo nic : current.getVmNics()) {
                    if (nic.getIpAddress() != null) {
                        return nic.getIpAddress();
                    }
                }
            }
            // An interrupt during the sleep throws InterruptedException out of the method.
            Thread.sleep(POLL_INTERVAL_MS);
        }
        // Reached only when the deadline passes with no NIC reporting an address.
        throw new NutanixTransporterDeploymentServiceException(Lang.get("nutanix.services.transporter.deployment.no.address", nutanixVm.getName()));
    }

    private static void checkTask(String taskUuid, ApiClient2 apiClient, ProgressListener pl) throws Exception {
        // Any final status other than SUCCEEDED throws, with the reason NutanixUtils reads from
        // the task as its message.
        GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(taskUuid, pl, apiClient);
        if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
            throw new NutanixTransporterDeploymentServiceException(NutanixUtils.getTaskFailReason(task));
        }
    }

    private static void addEntry(ZipOutputStream zos, String name, String content) throws IOException {
        // Each call opens, writes and closes one entry, so entries appear in the zip in call
        // order; the content is encoded as UTF-8.
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
