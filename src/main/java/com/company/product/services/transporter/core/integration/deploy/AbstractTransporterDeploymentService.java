/*
 * Checks and sets up a transporter on a remote Linux machine over SSH. checkTransporterVm
 * validates the hypervisor VM that a subclass supplies (powered on, has an IP address), writes a
 * changed primary address back into th and saves it, then tests SSH reachability by opening and
 * closing a connection. deployTransporterSsh fetches the Linux installer and its dependencies from
 * package storage, detects any existing install on the endpoint, deploys over it and maps the
 * outcome to DeployTransporterResponse. injectKey can first clear a remote certificate file, then
 * injects a key file and maps the outcome to DetectOrInjectKeyResponse.
 */
package com.company.product.services.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses supply getTransporterVm and getSshConnectionInfo(th), which checkTransporterVm calls
 * in that order.
 */
public abstract class AbstractTransporterDeploymentService {
    /**
     * The loggers of both alerters are passed to each SshCommunicationServiceImpl and
     * PackageDeploymentServiceImpl created here. This alerter also receives info and error
     * messages directly.
     */
    @Autowired @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected PackageStorageService packageStorageService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Builds a 10-character string of letters and digits. With start and end both 0, the library
     * uses its default character range, filtered to letters and digits. SecureRandom supplies the
     * randomness.
     */
    protected String createPassword() {
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Throws TransporterVmPoweredOffException or TransporterVmNoIpAddressException when a VM is
     * found but cannot be used. When no VM is returned, the VM checks are skipped and only the SSH
     * check runs. Exceptions from refresh, saving or the SSH connect reach the caller.
     */
    public void checkTransporterVm(final TransporterHost th) throws Exception {
        {
            VirtualMachine transporterVm = getTransporterVm(th);
            if (transporterVm != null) {
                // All later checks read the VM object returned by refresh, not the one first
                // looked up, so power state and addresses come from this call.
                transporterVm = hypervisorDiscoveryService.refresh(transporterVm, DummyStopListener.INSTANCE);
                if (!VmSummaryProvider.POWER_STATE.ON.equals(transporterVm.getPowerState())) {
                    throw new TransporterVmPoweredOffException();
                }

                List<String> ipAddresses = hypervisorDiscoveryService.getIpAddresses(transporterVm);
                if (ipAddresses.isEmpty()) {
                    throw new TransporterVmNoIpAddressException();
                }

                String primaryIpAddress = ipAddresses.get(0);
                if (!primaryIpAddress.equals(th.getHost())) {
                    th.setHostNoRollback(primaryIpAddress);
                    gr.save(th);
                }
            }
        }

        // Runs even when no VM was found, using the subclass's connection details. A null result
        // skips the check.
        checkSshConnection(getSshConnectionInfo(th));
    }

    /**
     * Succeeds by opening an SSH connection and closing it right away, so any connect failure
     * comes out as this method's exception. A null argument does nothing.
     */
    protected void checkSshConnection(SshConnectionInfo sshConnectionInfo) throws Exception {
        if (sshConnectionInfo == null) {
            return;
        }

        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));
        } finally {
            if (connection != null) {
                try {
                    // A failure on close is logged, not thrown, so a successful connect is not
                    // turned into a failure by cleanup.
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    protected abstract VirtualMachine getTransporterVm(TransporterHost th);
    protected abstract SshConnectionInfo getSshConnectionInfo(TransporterHost th);

    /**
     * Uses port 2221, the same value deployTransporterSsh falls back to when sshPort is null.
     */
    protected SshConnectionInfo getSshConnectionInfo(String host, EntranceCredentials credentials) {
        return getSshConnectionInfo(host, 2221, credentials);
    }

    protected SshConnectionInfo getSshConnectionInfo(String host, Integer port, EntranceCredentials credentials) {
        // The target OS is UBUNTU for every host.
        return new SshConnectionInfo(host, port, SshConnectionInfo.TARGET_OS.UBUNTU, credentials);
    }

    /**
     * The installer is asked to inject a key only when th's runtime info has no key yet. A FAILURE
     * result throws PackageDeploymentServiceException, and any result other than DEPLOYED or
     * ALREADY_EXIST throws FeatureNotSupportedException. Otherwise the method blocks about 10
     * seconds before returning.
     */
    protected DeployTransporterResponse deployTransporterSsh(
            ProgressListener pl,
            final String targetHost,
            final EntranceCredentials entranceCredentials,
            final TransporterHost th,
            final Integer sshPort) throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        // Get package install for linux
        final GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER);
        // A storage error here aborts before the remote host is contacted.
        final GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
        // Each dependency keeps its file and success condition, with the third Dependency argument
        // set to true.
        final List<Dependency> dependencies = packageResponse.getDependencies()
                .stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
                .collect(Collectors.toList());

        // Create transporter package options
        final TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(th.getPort())
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setInjectKey(th.getRuntimeInfo().getKey() == null);

        // Create endpoint
        final EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort == null ? 2221 : sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        // Detect
        final PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        // Detection runs first so the deploy can be marked as an update when the product is
        // already installed.
        final SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setProgressListener(pl.withSpan(0, 10));
        final SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);
        // Leaves with ExecutionStoppedException if the listener was stopped during detection,
        // before any install starts.
        pl.assertNotStopped();

        // Deploy
        final DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setUpdate(detectResponse.isInstalled())
                .setOptions(options);
        // Force is always true, so deployment goes ahead even when detection found an install. The
        // update flag comes from detection.
        final DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // FAILURE becomes an exception whose localized message carries the remote exit code, so
        // the switch below sees only results that are not failures.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()));
        }

        // wait 10 sec
        Utils.sleepPeacefully(10 * 1000L);

        // Maps the deploy result onto the transporter result. Key and fingerprint are copied
        // unchanged from the deploy response.
        final DeployTransporterResponse.RESULT result;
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
        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    /**
     * Unlike deployTransporterSsh, sshPort is used as given, with no 2221 fallback. Logs the
     * start, optionally clears the certificate file, then injects the key file and returns the
     * mapped result with the remote key.
     */
    public DetectOrInjectKeyResponse injectKey(final TransporterHost th, final String hostNameOrIP, final EntranceCredentials credentials, final boolean isClearCertificate, Integer sshPort) throws PackageDeploymentServiceException {
        alerter.l7info("service.abstract.transporter.deployment.transporter.inject.key", th);

        // Create endpoint
        final EndpointInfo endpointInfo = new EndpointInfo()
                .setHostname(hostNameOrIP)
                .setPort(sshPort)
                .setCredentials(credentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        // Create key
        final PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        // A failed certificate clear is only logged as an error, and key injection still runs.
        if (isClearCertificate) {
            String certificateFilePath = "/opt/examplevendor/transporter/certificate.pem";
            ClearCertificateRequest clearCertificateRequest = new ClearCertificateRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(certificateFilePath);

            ClearCertificateResponse removeResponse = packageDeploymentService.clearCertificate(clearCertificateRequest);
            if (removeResponse.getResult() == ClearCertificateResponse.RESULT.FAILURE) {
                alerter.error("service.abstract.transporter.deployment.transporter.clear.certificate");
            }
        }

        String bhsvcIdFilePath = "/opt/examplevendor/transporter/bhsvc.id";
        // The request is set to inject only, not to detect only, against the id file.
        DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpointInfo)
                .setTargetFile(bhsvcIdFilePath)
                .setDetectOnly(false)
                .setInjectOnly(true);

        // Fully qualified because this deploy-core response type has the same simple name as the
        // transporter DetectOrInjectKeyResponse that this method returns.
        com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

        final DetectOrInjectKeyResponse.RESULT result;
        // NOT_EXIST is passed through as a result, not raised as an error. Any other value throws
        // FeatureNotSupportedException.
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
            default:
                throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
        }
        return new DetectOrInjectKeyResponse(result, response.getKey());
    }
}
