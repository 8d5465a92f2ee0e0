/*
 * Installs, upgrades and uninstalls a transporter on a Linux physical machine over SSH, and finds
 * or writes its key there. Each operation builds an SSH endpoint and request objects, then hands
 * them to a new PackageDeploymentServiceImpl. deploy and upgrade share deployTransporterSsh. It
 * fetches an installer from package storage, checks for an existing install, and then deploys. The
 * public methods wrap any Throwable in PhysicalTransporterDeploymentServiceException. The
 * SSH-connection override reads the host, address, port and credentials from the physical machine
 * and its discovery item.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.Utils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The two autowired services are used only by deploy/upgrade (host progress) and by
 * getSshConnectionInfo (discovery credentials); everything else comes from inherited fields such
 * as alerter and packageStorageService.
 */
@Service
public class PhysicalLinuxTransporterDeploymentService extends AbstractTransporterDeploymentService {
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Always passes isAgent true, so the physical-Linux installer package and the
     * PHYSICAL_TRANSPORTER deploy target are used. Host progress goes to 10, the SSH work gets a
     * listener with span 15–95, and progress is set to 100 only on success. The catch logs a
     * failure and rethrows without touching the host progress.
     */
    public DeployTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.start", new Object[0]);
            transporterHostService.setProgress(th, 10);
            // th.getPort() is the transporter's own port written into the package options, while
            // request.getSshPort() is the port the SSH endpoint connects to.
            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    th.getPort(),
                    request.getSshPort(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost(),
                    true
            );
            transporterHostService.setProgress(th, 100);
            // The full response, including key and fingerprint, is logged through its toString.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.finish", new Object[]{response.toString()});
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.failed", new Object[]{Utils.getDescription(t)});
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Unlike deploy, the package flavour depends on the host type: a PHYSICAL host gets the
     * physical-Linux package and PHYSICAL_TRANSPORTER target; any other type gets the plain LINUX
     * package and TRANSPORTER target.
     */
    public UpgradeTransporterResponse upgrade(UpgradePhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", new Object[]{th.getName()});
            transporterHostService.setProgress(th, 10);
            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    th.getPort(),
                    request.getSshPort(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost(),
                    TransporterHost.TYPE.PHYSICAL.equals(th.getType())
            );
            transporterHostService.setProgress(th, 100);
            // Reports SUCCEEDED for both DEPLOYED and ALREADY_EXIST outcomes and keeps only the
            // key; the fingerprint is dropped and no finish message is logged.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", new Object[]{Utils.getDescription(t)});
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the remote uninstall script over SSH; nothing is removed from local storage here, and
     * host progress is not updated.
     */
    public void remove(RemovePhysicalDeploymentInfoRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.deployment.destroy", new Object[]{request.getHost()});

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            // A standalone listener, not linked to any caller, so uninstall progress is not
            // reported anywhere visible to the request.
            ProgressListener pl = ProgressListener.create(0, 100, null);

            // Path and the -s argument travel together as one string in the scripts array.
            String uninstallScriptFile = "/opt/acme/transporter/uninstall -s";

            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setProgressListener(pl)
                    .setUninstallScripts(new String[]{uninstallScriptFile})
                    .setEndpoint(endpointInfo);

            // A fresh deployment service per call, built from the inherited loggers; nothing is
            // shared between operations.
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }
    /**
     * With detectOnly set, only reports whether the key file exists; otherwise it may write it. A
     * remote FAILURE becomes an exception carrying the exit code, and the three remaining outcomes
     * are mapped one-to-one onto the transporter-level result.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectPhysicalTransporterKeyRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.detect.inject.key", new Object[]{request.getHost(), Boolean.valueOf(request.isDetectOnly())});

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            String bhsvcIdFilePath = "/opt/acme/transporter/bhsvc.id";

            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setDetectOnly(request.isDetectOnly());

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            // Fully qualified because the transporter-level DetectOrInjectKeyResponse is imported
            // under the same simple name.
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);
            // Checked before the switch so FAILURE never reaches the default branch; for example,
            // an exit code of 1 ends up in the localized message.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.detect.inject.key.remote.failed", new Object[]{Integer.valueOf(response.getExitCode())}));
            }

            DetectOrInjectKeyResponse.RESULT result;
            switch (response.getResult()) {
                case INJECTED:
                    result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                    break;
                case ALREADY_EXIST:
                    result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    break;
                case NOT_EXIST:
                    result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
                    break;
                // Any other result throws, and the catch below wraps it like every other failure.
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
            }
            return new DetectOrInjectKeyResponse(
                    result,
                    response.getKey()
            );
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }

    }

    /**
     * Runs three stages in order: fetch the installer, detect an existing install, then deploy.
     * The listener is split into spans 0–10 for detection and 10–90 for deployment. Throws on
     * remote failure or on an unmapped result, and the callers wrap the exception.
     */
    private DeployTransporterResponse deployTransporterSsh(ProgressListener pl, String targetHost, Integer port, Integer sshPort, EntranceCredentials entranceCredentials, TransporterHost proxyTransporterHost, boolean isAgent) throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {

        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(isAgent ? PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX : PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER);
        // Always asks for the x86_64 installer form; only the package OS varies with isAgent.
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        ProductVersion productVersion = VersionService.getProductVersion();

        // The options carry the transporter port, the fetched package file and product identity
        // from VersionService.
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(port)
                .setPackageFile(packageResponse.getPackageFile())
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName());

        // No proxy is set on this endpoint; the proxy DTO goes on the detect and deploy requests
        // instead.
        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setProgressListener(pl.withSpan(0, 10));
        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);
        // Stops between detection and deployment if the listener has been stopped, so a cancelled
        // run never starts the install.
        pl.assertNotStopped();

        // force is always true; update is true only when detection found a transporter already
        // installed, so a host with an existing install is updated rather than freshly installed.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(isAgent ? PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER : PackageDeploymentService.TARGET.TRANSPORTER)
                .setTargetFolder("/opt/acme/transporter")
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setUpdate(detectResponse.isTransporterInstalled())
                .setOptions(options);
        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);
        // Failure is raised here with the remote exit code before the result mapping.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", new Object[]{Integer.valueOf(deployResponse.getExitCode())}));
        }

        // The 10000 ms pause happens only after a fresh DEPLOYED result; ALREADY_EXIST returns at
        // once.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            Utils.sleepPeacefully(10000L);
        }

        DeployTransporterResponse.RESULT result;
        // DEPLOYED and ALREADY_EXIST are the only accepted outcomes; anything else throws
        // FeatureNotSupportedException.
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED;
                break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }
        return new DeployTransporterResponse(
                result,
                deployResponse.getKey(),
                deployResponse.getFingerprint()
        );
    }

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        try {
            return (SshConnectionInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The machine and discovery item are read from the reattached localTh, not
                    // from the th passed in.
                    TransporterHost localTh = gr.reattach(th);
                    PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                    return (T) getSshConnectionInfo(
                            pm.getHostnameOrIp(),
                            di.getSshPort(),
                            CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di))
                    );
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
