/*
 * Installs, upgrades and removes a Windows transporter package on a remote host over CIFS, and
 * detects or writes a key file on that host. deploy and upgrade both go through
 * deployTransporterCifs, which gets package options from createPackageOptions, builds the endpoint
 * and request, and runs them through a new PackageDeploymentServiceImpl. remove and
 * detectOrInjectKey build the same kind of Windows CIFS endpoint themselves and make one call each
 * to a new deployment service. Every public method catches any Throwable and rethrows it wrapped
 * in PhysicalTransporterDeploymentServiceException, so callers see a single checked exception
 * type.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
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
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PhysicalWindowsTransporterDeploymentService {

    /**
     * Used for the l7 log messages; its logger is also the first logger handed to every
     * PackageDeploymentServiceImpl this class creates.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Only its logger is used, passed as the second logger to each PackageDeploymentServiceImpl.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Read only in createPackageOptions, for the flag that skips the VC redistributable.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Always deploys with update=false and isAgent=true, so it targets PHYSICAL_TRANSPORTER and
     * uses the PHYSICAL_WINDOWS package. Any failure, including a stop raised by the progress
     * listener, is logged as deployment.failed and wrapped. The catch block does not move the
     * host's progress again, so it stays at whatever value it last reached.
     */
    public DeployTransporterResponse deploy(
            DeployPhysicalTransporterRequest request)
            throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.deployment.start");

            // The host's stored progress moves 10 to 100 around the call. Separately, the
            // request's own listener is narrowed to a 10–90 span inside deployTransporterCifs.
            transporterHostService.setProgress(th, 10);

            DeployTransporterResponse response =
                    deployTransporterCifs(request.getProgressListener(), th,
                            request.getEntranceCredentials(), false,
                            request.getProxyTransporterHost(), true);

            transporterHostService.setProgress(th, 100);

            // The finish message embeds the whole response through its toString.
            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.deployment.finish",
                    response.toString());

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th),
                    "services.transporter.deployment.failed",
                    Utils.getDescription(t));
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Passes update=true. isAgent is true only when the host type is PHYSICAL: a PHYSICAL host
     * gets the PHYSICAL_WINDOWS package and PHYSICAL_TRANSPORTER target, and any other type gets
     * the downloaded WINDOWS package and the TRANSPORTER target. Both DEPLOYED and ALREADY_EXIST
     * come back as SUCCEEDED, and only the key is kept, so the fingerprint from the deploy
     * response is dropped.
     */
    public UpgradeTransporterResponse upgrade(
            UpgradePhysicalTransporterRequest request)
            throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th),
                    "services.transporter.upgrade.start", th.getName());

            transporterHostService.setProgress(th, 10);

            DeployTransporterResponse response =
                    deployTransporterCifs(request.getProgressListener(), th,
                            request.getEntranceCredentials(), true,
                            request.getProxyTransporterHost(),
                            TransporterHost.TYPE.PHYSICAL.equals(th.getType()));

            transporterHostService.setProgress(th, 100);

            return new UpgradeTransporterResponse(
                    UpgradeTransporterResponse.RESULT.SUCCEEDED,
                    response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th),
                    "services.transporter.upgrade.failed",
                    Utils.getDescription(t));
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Uninstalls from the request's host over CIFS, with the proxy info left null when no proxy
     * transporter host is given. It still calls createPackageOptions, so a failing package storage
     * lookup makes the uninstall fail too. Unlike deploy and upgrade, a failure here is wrapped
     * but not logged at error level.
     */
    public void remove(RemovePhysicalDeploymentInfoRequest request) throws PhysicalTransporterDeploymentServiceException {

        try {
            alerter.l7info("physical.services.transporter.deployment.destroy", request.getHost());

            EndpointInfo endpointInfo =
                    new EndpointInfo().setOs(PackageDeploymentService.OS.WINDOWS)
                            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                            .setHostname(request.getHost())
                            .setTransporterHostProxyInfoDto(
                                    Objects.isNull(request.getProxyTransporterHost()) ? null :
                                            PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost())
                            )
                            .setCredentials(request.getEntranceCredentials());

            // Fixed to true, so the options always describe the PHYSICAL_WINDOWS package and
            // nothing is marked for download.
            boolean isAgent = true;

            ProductVersion productVersion = VersionService.getProductVersion();

            WindowsTransporterPackageOptions options = createPackageOptions(productVersion, isAgent);

            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setEndpoint(endpointInfo)
                    .setOptions(options);

            // A new deployment service is built per call. No instance is shared between the public
            // methods.
            PackageDeploymentService packageDeploymentService =
                    new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

            packageDeploymentService.uninstall(uninstallPackageRequest);

        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Builds the same endpoint as remove and asks the deployment service either to only check for
     * the key file or to create it, depending on isDetectOnly.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(
            DetectOrInjectPhysicalTransporterKeyRequest request)
            throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.detect.inject.key",
                    request.getHost(), request.isDetectOnly());

            EndpointInfo endpointInfo =
                    new EndpointInfo().setOs(PackageDeploymentService.OS.WINDOWS)
                            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                            .setHostname(request.getHost())
                            .setTransporterHostProxyInfoDto(
                                    Objects.isNull(request.getProxyTransporterHost()) ? null :
                                            PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost())
                            )
                            .setCredentials(request.getEntranceCredentials());

            String targetFolder = MessageFormat.format(
                    "smb://{0}/C$/Program Files/{1}/", request.getHost(),
                    VersionService.getProductVersion().getProductName());
            String transporterFolder = targetFolder + "transporter" + "/";
            String bhsvcIdFilePath = transporterFolder + "bhsvc.id";

            DetectOrInjectKeyRequest detectOrInjectKeyRequest =
                    new DetectOrInjectKeyRequest().setEndpointInfo(endpointInfo)
                            .setTargetFile(bhsvcIdFilePath)
                            .setDetectOnly(request.isDetectOnly());

            PackageDeploymentService packageDeploymentService =
                    new PackageDeploymentServiceImpl(alerter.getLogger(),
                            alerterDump.getLogger());

            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response =
                    packageDeploymentService
                            .detectOrInjectKey(detectOrInjectKeyRequest);

            // A remote FAILURE becomes an exception carrying the remote exit code, which the catch
            // below then wraps.
            if (response
                    .getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get(
                        "services.transporter.detect.inject.key.remote.failed",
                        response.getExitCode()));
            }

            DetectOrInjectKeyResponse.RESULT result;

            // Maps the deploy-core result onto the transporter-integration enum, value for value.
            // FAILURE never reaches here because it was thrown above, and any other value throws
            // FeatureNotSupportedException, which is also wrapped.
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
                    throw new FeatureNotSupportedException(
                            "unsupported result: " + response.getResult());
            }

            return new DetectOrInjectKeyResponse(result, response.getKey());
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Shared by deploy and upgrade. pl must be non-null because it is dereferenced for the stop
     * check and the progress span. The three checked exceptions propagate to the callers, which
     * wrap them.
     */
    private DeployTransporterResponse deployTransporterCifs(ProgressListener pl,
            TransporterHost th, EntranceCredentials credentials, boolean update,
            TransporterHost proxyTransporterHost, boolean isAgent)
            throws ExecutionStoppedException,
            PackageDeploymentServiceException, PackageStorageException {
        String targetHost = th.getHost();

        ProductVersion productVersion = VersionService.getProductVersion();

        // Options are fetched before the stop check, so the package storage lookup, and for
        // non-agent hosts the download, happens even if the operation has already been stopped.
        WindowsTransporterPackageOptions options = createPackageOptions(
                productVersion, isAgent);

        EndpointInfo endpoint =
                new EndpointInfo().setHostname(targetHost)
                        .setCredentials(credentials)
                        .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                        .setTransporterHostProxyInfoDto(
                                Objects.isNull(proxyTransporterHost) ? null :
                                        PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost)
                        )
                        .setOs(PackageDeploymentService.OS.WINDOWS);

        PackageDeploymentService packageDeploymentService =
                new PackageDeploymentServiceImpl(alerter.getLogger(),
                        alerterDump.getLogger());

        // Last point at which a stop request stops the work before the remote deployment starts.
        // It throws ExecutionStoppedException.
        pl.assertNotStopped();

        // Proxy info is set on both the endpoint and the request. Force is always on, and the
        // listener span maps this step's progress onto 10–90 of the caller's range.
        DeployPackageRequest deployRequest =
                new DeployPackageRequest().setEndpointInfo(endpoint)
                        .setTarget(isAgent ? PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER
                                : PackageDeploymentService.TARGET.TRANSPORTER)
                        .setProgressListener(pl.withSpan(10, 90))
                        .setForce(true)
                        .setTransporterHostProxyInfoDto(
                                Objects.isNull(proxyTransporterHost) ? null :
                                        PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost)
                        )
                        .setUpdate(update)
                        .setOptions(options);

        DeployPackageResponse deployResponse =
                packageDeploymentService.deploy(deployRequest);

        // A remote failure is reported with its exit code in a localized message.
        if (deployResponse
                .getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get(
                    "services.transporter.deployment.remote.failed",
                    deployResponse.getExitCode()));
        }

        // pause after a fresh deployment before returning
        if (deployResponse
                .getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            // Waits 10000 ms (10 seconds). ALREADY_EXIST skips the wait and returns at once.
            Utils.sleepPeacefully(10000L);
        }

        DeployTransporterResponse.RESULT result;

        // Only DEPLOYED and ALREADY_EXIST are valid here, since FAILURE was already thrown. Any
        // other result throws FeatureNotSupportedException.
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED;
                break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException(
                        "unsupported result: " + deployResponse.getResult());
        }

        // Key and fingerprint are passed through unchanged from the package deployment response.
        return new DeployTransporterResponse(result, deployResponse.getKey(),
                deployResponse.getFingerprint());
    }

    /**
     * Asks package storage for the x86_64 7z transporter archive for the chosen OS, copies its
     * dependency list, and fills the Windows options with product details from productVersion plus
     * fixed port values. A storage failure surfaces as PackageStorageException.
     */
    private WindowsTransporterPackageOptions createPackageOptions(
            ProductVersion productVersion, boolean isAgent) throws PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(
                        isAgent ? PackageStorageConstants.PACKAGE_OS.PHYSICAL_WINDOWS
                                : PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(
                        PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(
                        PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z);
        // Only the non-agent WINDOWS package is requested with download enabled. The agent request
        // leaves the download flag at its default.
        if (!isAgent) {
            packageRequest.setDownload(true);
        }

        GetPackageResponse packageResponse = packageStorageService.getPackage(
                packageRequest);

        // Copies each storage dependency into a deploy-core Dependency with the same file, success
        // condition and optional flag, keeping the original order.
        List<Dependency> dependencies = packageResponse.getDependencies()
                .stream().map(it -> new Dependency(
                        it.getFile(), it.getSuccessOn(), it.isOptional()))
                .collect(Collectors.toList());

        // Defaults to false when the setting is absent, so the VC redistributable is installed
        // unless the setting turns it off.
        boolean skipVcRedist = settingsService.getBooleanValue(
                "system.transporter.agent.injection.skip.vc.redist",
                false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();

        // The options setters are chained, so each returns the options object. The service port is
        // fixed at 9446.
        options.setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setPort(9446)
                .setProductName(productVersion.getProductName())
                .setCompanyFull(productVersion.getCompanyFull());

        // Data ports span 9448 to 10000, and the install type identifier is a fixed string. The
        // remaining fields come from the running product's version info.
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
