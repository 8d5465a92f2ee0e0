/*
 * Installs, upgrades and uninstalls a transporter agent on a Windows host over CIFS, and injects a
 * key file into an existing install. deploy and upgrade share deployTransporterCifs and differ
 * only in its update flag. remove and injectKey build their own CIFS endpoint. Every operation
 * except injectKey gets its package options from createPackageOptions, which fetches the Windows
 * x86_64 7z transporter package from package storage and fills in product details. Each call
 * builds its own PackageDeploymentServiceImpl from the two alerters' loggers, and every public
 * method wraps any Throwable in WindowsTransporterDeploymentServiceException.
 */
package com.company.product.services.transporter.deploy;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.deploy.call.DeployWindowsTransporterRequest;
import com.company.product.services.transporter.deploy.call.DetectOrInjectWindowsTransporterKeyRequest;
import com.company.product.services.transporter.deploy.call.RemoveWindowsDeploymentInfoRequest;
import com.company.product.services.transporter.deploy.call.UpgradeWindowsTransporterRequest;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose injected fields are only read, so concurrent calls share no mutable state
 * here.
 */
@Service
public class WindowsTransporterDeploymentService {

    /**
     * Used for start, finish and failure messages; its logger is also the first logger given to
     * each PackageDeploymentServiceImpl.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Used only to supply the second logger to each PackageDeploymentServiceImpl.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Receives the coarse 10 and 100 progress marks for the host in deploy and upgrade.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Supplies the package file and its dependency list in createPackageOptions.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Read on every options build for the VC redistributable skip flag.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Runs a fresh install and returns the deployer's key, fingerprint and DEPLOYED or
     * ALREADY_EXIST result, logging the result's string form on success.
     */
    public DeployTransporterResponse
    deploy(DeployWindowsTransporterRequest request) throws WindowsTransporterDeploymentServiceException {
        TransporterHost transporterHost = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(transporterHost), "services.transporter.deployment.start");
            // Host progress is set to 10 before and 100 after; the detailed listener passed on is
            // given the span 10 to 90 in between.
            transporterHostService.setProgress(transporterHost, 10);

            // update is false here; the deploy request still sets force to true.
            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener(),
                                              request.getUsername(),
                                              request.getPassword(),
                                              false,
                                              transporterHost);

            transporterHostService.setProgress(transporterHost, 100);
            alerter.l7info(Options.prefixedBy(transporterHost), "services.transporter.deployment.finish", response.toString());

            return response;

        } catch (Throwable t) {
            // Any Throwable, including ExecutionStoppedException from a stopped listener and
            // runtime errors, is logged and then wrapped, so callers see only this checked type.
            alerter.l7error(Options.prefixedBy(transporterHost), "services.transporter.deployment.failed", Utils.getDescription(t));
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Same flow as deploy but with update set to true; the result is reported as SUCCEEDED with
     * only the key, so the fingerprint and the DEPLOYED or ALREADY_EXIST distinction are dropped,
     * and no finish message is logged.
     */
    public UpgradeTransporterResponse
    upgrade(UpgradeWindowsTransporterRequest request) throws WindowsTransporterDeploymentServiceException {
        TransporterHost transporterHost = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(transporterHost), "services.transporter.upgrade.start", transporterHost.getName());
            transporterHostService.setProgress(transporterHost, 10);

            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener(),
                                              request.getUsername(),
                                              request.getPassword(),
                                              true,
                                              transporterHost);

            transporterHostService.setProgress(transporterHost, 100);

            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED,
                                                    response.getKey());

        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(transporterHost), "services.transporter.upgrade.failed", Utils.getDescription(t));
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Uninstalls the package from the named host using the request's username and password;
     * failures are wrapped but not logged here.
     */
    public void
    remove(RemoveWindowsDeploymentInfoRequest request) throws WindowsTransporterDeploymentServiceException {
        try {
            alerter.l7info("hyperv.services.transporter.deployment.destroy", request.getHost());

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                    .setHostname(request.getHost())
                    .setCredentials(new UsernamePasswordCredentials(
                            request.getUsername(),
                            request.getPassword()));

            ProductVersion productVersion = VersionService.getProductVersion();
            // The uninstall request carries the same options as a deploy, so the package is
            // fetched from storage with download enabled even for a removal.
            WindowsTransporterPackageOptions options = createPackageOptions(productVersion);
            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setEndpoint(endpointInfo)
                    .setOptions(options);

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Writes a key file into an existing install without deploying anything, using the request's
     * credentials object as given.
     */
    public DetectOrInjectKeyResponse
    injectKey(DetectOrInjectWindowsTransporterKeyRequest request) throws WindowsTransporterDeploymentServiceException {
        try {
            alerter.l7info("service.abstract.transporter.deployment.transporter.inject.key", request.getHost());

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                    .setHostname(request.getHost())
                    .setCredentials(request.getEntranceCredentials());

            String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", request.getHost(), VersionService.getProductVersion().getProductName());
            String transporterFolder = targetFolder + "transporter" + "/";
            String bhsvcIdFilePath = transporterFolder + "bhsvc.id";
            // Detection is turned off and injection forced, so the remote side is asked only to
            // write the key.
            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    .setDetectOnly(false)
                    .setInjectOnly(true);

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response =
                        packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

            // FAILURE is turned into an exception carrying the remote exit code before mapping, so
            // it never reaches the switch's default branch.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.detect.inject.key.remote.failed", response.getExitCode()));
            }

            DetectOrInjectKeyResponse.RESULT result;
            // Maps the deployer's result onto the transporter result type; any other value throws
            // FeatureNotSupportedException, which the catch below wraps.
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

        } catch (Throwable t) {
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Shared install and upgrade path; a key is injected only when the host's runtime info has
     * none.
     */
    private DeployTransporterResponse deployTransporterCifs(ProgressListener progressListener, String username, String password, boolean update, TransporterHost transporterHost)
            throws ExecutionStoppedException, PackageDeploymentServiceException, PackageStorageException {

        ProductVersion productVersion = VersionService.getProductVersion();
        WindowsTransporterPackageOptions options = createPackageOptions(productVersion);

        //key is already present, so no need to inject a new one
        options.setInjectKey(transporterHost.getRuntimeInfo().getKey() == null);

        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(transporterHost.getHost())
                .setCredentials(new UsernamePasswordCredentials(username, password))
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                .setOs(PackageDeploymentService.OS.WINDOWS);

        // A new deployer per call, so no deployment state carries over between calls.
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        // Checked before the remote call so a stop request aborts without contacting the host.
        progressListener.assertNotStopped();
        // force is always true and only update varies; the listener is narrowed to the span 10 to
        // 90.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(progressListener.withSpan(10, 90))
                .setForce(true)
                .setUpdate(update)
                .setOptions(options);

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // A remote failure becomes an exception with the exit code, which deploy and upgrade log
        // and wrap.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed",
                    deployResponse.getExitCode()));
        }

        // Waits 10000 ms, that is 10 seconds, only after a fresh DEPLOYED result; ALREADY_EXIST
        // returns at once.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            Utils.sleepPeacefully(10000);
        }

        DeployTransporterResponse.RESULT result;
        // Only DEPLOYED and ALREADY_EXIST are accepted; any other value throws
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

        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    /**
     * Fetches the Windows x86_64 transporter package as a 7z archive with download enabled, then
     * combines it with product version data, fixed ports and the skip setting; storage failures
     * propagate as PackageStorageException.
     */
    private WindowsTransporterPackageOptions createPackageOptions(ProductVersion productVersion) throws PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload(true);

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Each stored dependency is rebuilt with its file and success condition and true as the
        // third argument.
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
                .collect(Collectors.toList());

        // Defaults to false when the setting is absent.
        boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        // The agent listens on port 9446.
        options.setPackageFile(packageResponse.getPackageFile())
               .setDependencies(dependencies)
               .setPort(9446)
               .setProductName(productVersion.getProductName())
               .setCompanyFull(productVersion.getCompanyFull());
        // Data ports run from 9448 to 10000, above the 9446 listening port.
        options.setDataPortRangeStart(9448)
               .setDataPortRangeEnd(10000)
               .setCompany(productVersion.getCompany())
               .setWebsiteUrl(productVersion.getWebsiteUrl())
               .setSupportEmail(productVersion.getSupportEmail())
               .setProductUuid(productVersion.getProductUuid())
               .setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
               .setVersion(productVersion.getVersion())
               .setSkipVcRedist(skipVcRedist);

        return options;
    }
}
