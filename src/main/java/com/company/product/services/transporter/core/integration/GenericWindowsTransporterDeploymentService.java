/*
 * Installs or upgrades the Windows transporter on a transporter host by sending files through the
 * transporter discovery service and then running an installer there. Both upgrade and deploy end
 * in doInstall. doInstall reads the install folder from the registry and fills classpath templates
 * (install.bat, a PowerShell header plus install.ps1, and install.reg) with product values. It
 * uploads those files together with the dependency installers, the transporter archive, the Java
 * package and 7-Zip, then runs install.bat through runScript. Package files come from the package
 * storage service, and progress is reported to the listener at fixed percentages. The public
 * methods rethrow any failure wrapped in GenericTransporterDeploymentServiceException.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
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
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GenericWindowsTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Logging and alerting channel selected by the "AlerterTransporter" qualifier; it receives
     * upgrade start and failure messages and the captured installer output.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Used only to store coarse upgrade progress (10 and 100) on the transporter host record.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Runs every remote command and file upload in this class, always against the given
     * transporter host and with the same password-type credential whose username and password are
     * null.
     */
    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Supplies the transporter archive, its dependencies and the Java transporter package, each
     * requested for Windows x86_64 in 7z archive form with download enabled.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Read once per upgrade to decide whether the header tells the installer to skip the VC
     * redistributable.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Classpath folder that holds the script and registry templates, which are read with
     * StreamUtils.readResourceAsString.
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/autoupdate/windows/";
    private static final String SCRIPT_HEADER = RESOURCE_BASE_FOLDER + "header.ps1";
    /**
     * Used when there are no dependencies; unlike the codes built from a dependency, it is not
     * wrapped in quotes.
     */
    private static final String DEFAULT_SUCCESS_CODE = "0";
    /**
     * Uploaded under this bare name, then moved into the install folder by the command that
     * runScript builds.
     */
    private static final String INSTALL_BAT = "install.bat";
    private static final String INSTALL_SCRIPT = "install.ps1";
    private static final String REGISTRY_FILE = "install.reg";
    private static final String UNINSTALL_SCRIPT = "uninstall.ps1";
    private static final String ICON_FILE = "icon.ico";
    /**
     * Windows service name and binary passed to the script header as positional arguments 14 and
     * 16.
     */
    private static final String TRANSPORTER_SERVICE = "bhsvc";
    private static final String TRANSPORTER_SERVICE_BINARY = "bhsvc.exe";
    private static final String INSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_BAT;
    private static final String INSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;
    private static final String INSTALL_REGISTRY_RESOURCE = RESOURCE_BASE_FOLDER + REGISTRY_FILE;
    /**
     * Both 7-Zip files are read from the local "packages" directory and uploaded under these same
     * names.
     */
    private static final String SEVEN_ZIP_TOOL = "7z.exe";
    private static final String SEVEN_ZIP_DLL = "7z.dll";
    /**
     * Bounds of the character range accepted by toJavaPrefsName. Both ends are allowed, so any
     * code from 0x20 to 0x7F inclusive passes.
     */
    private static final int CODE_SPACE = 0x20;
    private static final int CODE_DELETE = 0x7f;

    /**
     * Accepts only the TRANSPORTER and PHYSICAL_TRANSPORTER targets and reads just the target,
     * options and progress listener from the request; all work runs against th. The catch wraps
     * everything, including the unsupported-target exception thrown inside the try, so callers
     * always see a GenericTransporterDeploymentServiceException whose cause holds the real error.
     */
    public DeployPackageResponse deploy(DeployPackageRequest request, TransporterHost th) throws GenericTransporterDeploymentServiceException {
        try {
            DeployPackageResponse response;
            switch (request.getTarget()) {
                case TRANSPORTER:
                case PHYSICAL_TRANSPORTER:
                    response = deployWindowsTransporter(th, request.getOptions(), request.getProgressListener());
                    break;
                default:
                    throw new GenericTransporterDeploymentServiceException("target type is not supported: " + request.getTarget());
            }
            return response;

        } catch (final Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Upgrades the transporter in place on its own host, passing th.getHost() as the target. Host
     * progress is set to 10 before the install and to 100 only after it returns. On any failure
     * the error is alerted with the cause's description before it is rethrown wrapped, so the
     * stored progress stays at 10.
     */
    public UpgradeTransporterResponse upgrade(final UpgradePhysicalTransporterRequest request) throws GenericTransporterDeploymentServiceException {
        final TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());

            transporterHostService.setProgress(th, 10);

            final DeployTransporterResponse response = deployTransporterByTransporter(
                    request.getProgressListener(), th, th.getHost(),
                    request.getEntranceCredentials());

            transporterHostService.setProgress(th, 100);

            return new UpgradeTransporterResponse(
                    UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());

        } catch (final Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Deploy a new Transporter by downloading Transporter from the server.
     *
     * @return response.
     * @throws GenericTransporterDeploymentServiceException
     */
    private DeployTransporterResponse deployTransporterByTransporter(
            final ProgressListener pl,
            final TransporterHost th,
            final String targetHost,
            final EntranceCredentials credentials) throws GenericTransporterDeploymentServiceException {
        try {
            // Product identity (name, company, UUID, version, contacts) comes from the running
            // product and is written into the scripts and registry entries.
            ProductVersion productVersion = VersionService.getProductVersion();

            final WindowsTransporterPackageOptions options = createPackageOptions(productVersion);
            final EndpointInfo endpoint = new EndpointInfo()
                    .setHostname(targetHost)
                    .setCredentials(credentials)
                    .setOs(PackageDeploymentService.OS.WINDOWS);

            // Checks for cancellation before packages are downloaded and uploaded.
            pl.assertNotStopped();

            // withSpan(10, 90) maps the sub-task's 0 to 100 onto the caller's range from 10 to 90,
            // so the percentages reported inside deployWindowsTransporter and doInstall (5, 15,
            // 20, 90) land inside that range. Force and update are both set to true.
            final DeployPackageRequest deployRequest = new DeployPackageRequest()
                    .setEndpointInfo(endpoint)
                    .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                    .setProgressListener(pl.withSpan(10, 90))
                    .setForce(true)
                    .setUpdate(true)
                    .setOptions(options);
            final DeployPackageResponse deployResponse = deploy(deployRequest, th);

            // A FAILURE result becomes an exception whose message carries the remote exit code.
            // After DEPLOYED the method sleeps 10 seconds before returning.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.upgrade.remote.failed", deployResponse.getExitCode()));
            } else if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                Utils.sleepPeacefully(10000L);
            }

            final DeployTransporterResponse.RESULT result;
            // Only DEPLOYED and ALREADY_EXIST map to a transporter result; any other value raises
            // FeatureNotSupportedException, which the catch below wraps.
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
                    deployResponse.getFingerprint());

        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reports 5 percent after the stop check and then performs the whole install. On success it
     * returns DEPLOYED with exit code 0 and a null key and fingerprint; any failure is thrown
     * instead of being returned as a FAILURE result.
     */
    private DeployPackageResponse deployWindowsTransporter(
            final TransporterHost th,
            final PackageOptions options,
            final ProgressListener pl)
            throws GenericTransporterDeploymentServiceException {
        try {
            pl.assertNotStopped().report(5);

            doInstall(th, options, pl);

            return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, 0, null, null);

        } catch (final Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the uploaded install.bat on the transporter host and turns the outcome into an
     * ExitCodeInfo whose result and reason carry success or failure. The script exit code in the
     * response is always 0.
     */
    public RunScriptResponse runScript(TransporterHost th, final String targetFolder,
            final StopListener stopListener) throws GenericTransporterDeploymentServiceException {
        try {
            // The null username and password are passed as they are; the discovery service runs
            // the command on th.
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);

            // move install.bat into the target folder and run it from there
            String args = String.format("move %s \"%s\" && cd .. && \"%s\"", INSTALL_BAT, targetFolder, targetFolder + "\\" + INSTALL_BAT);

            try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                // The installer output is collected into a memory buffer and logged as a single
                // info message after the command returns. 86400 is the timeout argument given to
                // the discovery service.
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(th, credential, args, scriptOutput, 86400, stopListener);
                String output = scriptOutput.toString();
                alerter.info(output);
                ExitCodeInfo.RESULT result =
                        ExitCodeInfo.RESULT.SUCCESS;
                String reason = "";
                long scriptExitCode = 0;
                if (response.isFailed()) {
                    // The exit code alone is not trusted; poll the target until a check command succeeds
                    // or the wait period runs out.
                    int waitTime = 120000;
                    int waited = 0;

                    int checkCount = 12;
                    int waitPeriod = waitTime / checkCount;
                    do {
                        Utils.sleepPeacefully(waitPeriod);
                        waited += waitPeriod;

                        // The check command gets no output stream and no stop listener, so a stop
                        // request is not seen while polling.
                        response = transporterDiscoveryService.executeCommand(th, credential, "type version", null,
                                86400, null);
                    }
                    while (!response.isSuccess() && waited < waitTime);

                    // Only the last check decides the result. If no check succeeded in time, the
                    // result becomes FAIL with a fixed reason, and the failed command line,
                    // success flag and exit code are alerted.
                    if (response.isFailed()) {
                        alerter.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed",
                                args, response.isSuccess(), response.getExitCode()));

                        result =
                                ExitCodeInfo.RESULT.FAIL;
                        reason = LangRemoteDeploy.get("service.package.windows.install.cannot.process");
                    }
                }
                return new RunScriptResponse(new ExitCodeInfo(result, scriptExitCode, reason), null);
            }
        } catch (final Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Order matters: the install folder is needed to build the header and install.bat, and every
     * file must be on the host before runScript moves install.bat and starts it. The options must
     * be WindowsTransporterPackageOptions. The cast happens outside the try, so a
     * ClassCastException reaches deployWindowsTransporter unwrapped, and that method wraps it.
     */
    private void doInstall(final TransporterHost th, final PackageOptions options,
            final ProgressListener pl)
            throws Exception {

        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);

        WindowsTransporterPackageOptions packageOptions = (WindowsTransporterPackageOptions) options;
        try {
            pl.assertNotStopped().report(15);

            String productUuid = packageOptions.getProductUuid();
            // Returns an empty string when the registry query fails, and every path built from it
            // is then relative to that empty folder.
            String targetFolder = getInstallLocation(th, productUuid, credential);
            String scriptHeader = createScriptHeader(packageOptions, targetFolder);

            createAndUpdateInstallationScript(th, credential, scriptHeader, packageOptions, targetFolder);

            // Upload dependencies
            uploadDependencyFiles(th, credential, options.getDependencies(), pl);

            // Upload package files (Transporter)
            uploadPackageFiles(th, options.getPackageFile(), credential, pl);

            // Upload the Java based Transporter package for Windows
            uploadTransporterJavaWindows(th, credential, pl);

            // Upload the 7-Zip tool used to unpack the archives during install
            uploadExtractTool(th, credential, pl);

            pl.assertNotStopped().report(20);
            // The progress listener also serves as the stop listener for the installer run;
            // progress jumps from 20 straight to 90 once the run returns.
            RunScriptResponse response = runScript(th, targetFolder, pl);
            pl.report(90);

            ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();

            // A non-success result becomes an exception whose localized message includes the
            // script exit code and the reason.
            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS) {
                String message = "";
                message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.install.command",
                        exitCodeInfo.getScriptExitCode(), exitCodeInfo.getReason());
                throw new GenericTransporterDeploymentServiceException(message);
            }
        } catch (final Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reads the InstallLocation value of the product's uninstall registry key on the host. reg
     * query prints the name, type and data separated by four spaces, so splitting on runs of four
     * whitespace characters and taking the last piece gives the data. For example, "
     * InstallLocation    REG_SZ    C:\App" yields "C:\App".
     */
    private String getInstallLocation(TransporterHost th, String productUuid, Credential credential)
            throws IOException, TransporterDiscoveryServiceException {
        String installLocation = "";

        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(th, credential,
                    "reg query HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + productUuid + " " +
                            "/v InstallLocation",
                    scriptOutput, 86400, null);
            if (response.isSuccess()) {
                String[] outputArr = scriptOutput.toString().split("\\s{4}");
                installLocation = outputArr[outputArr.length - 1];
            }
        }
        return installLocation;
    }

    /**
     * Builds three files from classpath templates and uploads each one under its bare file name:
     * install.bat, install.ps1 and install.reg. getBytes uses the platform default charset.
     * MessageFormat treats braces and single quotes in a template as syntax, so literal ones in
     * the templates must be escaped.
     */
    private void createAndUpdateInstallationScript(final TransporterHost th,
            Credential credential, final String scriptHeader,
            WindowsTransporterPackageOptions packageOptions, String installLocation)
            throws IOException, TransporterDiscoveryServiceException {
        String installBatTemplate = StreamUtils.readResourceAsString(INSTALL_BAT_RESOURCE);
        // Argument {0} of install.bat is the transporter subfolder, for example
        // C:\App\transporter.
        String installBat = MessageFormat.format(installBatTemplate, getTransporterFolder(installLocation));

        try {
            try (InputStream batStream = new ByteArrayInputStream(installBat.getBytes())) {
                transporterDiscoveryService.uploadFile(th, credential, batStream, INSTALL_BAT, null);
            }

        } catch (IOException t) {
            throw new IOException(t);
        }

        String installScript = StreamUtils.readResourceAsString(INSTALL_SCRIPT_RESOURCE);
        // The generated header comes first, followed by a newline and the fixed install script.
        String installFullScript = String.format("%s\n%s", scriptHeader, installScript);
        try (InputStream scriptStream = new ByteArrayInputStream(installFullScript.getBytes())) {
            transporterDiscoveryService.uploadFile(th, credential, scriptStream, INSTALL_SCRIPT, null);
        }

        String productName = packageOptions.getProductName();
        String productUuid = packageOptions.getProductUuid();
        String productVersion = packageOptions.getVersion();

        String registryFileTemplate = StreamUtils.readResourceAsString(INSTALL_REGISTRY_RESOURCE);
        // For example, "InstallerHive" becomes "/Installer/Hive". The product UUID is encoded the
        // same way and joined to it with a backslash.
        String regFileRoot = toJavaPrefsName("InstallerHive") + "\\" + toJavaPrefsName(productUuid);

        // see install.reg for the order
        String registryFileContent = MessageFormat.format(registryFileTemplate,
                regFileRoot,
                toJavaPrefsName(packageOptions.getProductInstallTypeUuid()),
                toJavaPrefsName(installLocation),
                toJavaPrefsName(productName),
                toJavaPrefsName(productVersion));

        try (InputStream regStream = new ByteArrayInputStream(registryFileContent.getBytes())) {
            transporterDiscoveryService.uploadFile(th, credential, regStream, REGISTRY_FILE, null);
        }
    }

    /**
     * Uploads each dependency file under its own name with underscores turned into hyphens, so
     * "vc_redist.exe" is sent as "vc-redist.exe". The list must not be null; an empty list uploads
     * nothing.
     */
    private void uploadDependencyFiles(final TransporterHost th, Credential credential,
            final List<Dependency> dependencies, final ProgressListener progressListener)
            throws IOException, TransporterDiscoveryServiceException {
        for (Dependency dependency : dependencies) {
            try (InputStream inputStream = Files.newInputStream(dependency.getFile().toPath())) {
                transporterDiscoveryService.uploadFile(th, credential, inputStream,
                        dependency.getFile().getName().replace("_", "-"), progressListener);
            }
        }
    }

    /**
     * The "packages" path is relative, so it is resolved against the process working directory.
     */
    private void uploadExtractTool(final TransporterHost th, Credential credential,
            final ProgressListener progressListener) throws IOException, TransporterDiscoveryServiceException {
        try (InputStream exeStream = Files.newInputStream(new File("packages", SEVEN_ZIP_TOOL).toPath())) {
            transporterDiscoveryService.uploadFile(th, credential, exeStream, SEVEN_ZIP_TOOL, progressListener);
        }

        try (InputStream dllStream = Files.newInputStream(new File("packages", SEVEN_ZIP_DLL).toPath())) {
            transporterDiscoveryService.uploadFile(th, credential, dllStream, SEVEN_ZIP_DLL, progressListener);
        }
    }

    /**
     * Uses the same underscore-to-hyphen rename as the header's last argument, so the name the
     * script expects matches the uploaded file.
     */
    private void uploadPackageFiles(final TransporterHost th, final File packageFile,
            Credential credential, final ProgressListener pl) throws Exception {
        try (InputStream inputStream = Files.newInputStream(packageFile.toPath())) {
            transporterDiscoveryService.uploadFile(th, credential, inputStream,
                    packageFile.getName().replace("_", "-"), pl);
        }
    }

    /**
     * Downloads the TRANSPORTER_JAVA package, which is separate from the transporter archive given
     * in the options, and uploads it under the renamed file name.
     */
    private void uploadTransporterJavaWindows(final TransporterHost th, Credential credential, final ProgressListener pl)
            throws Exception {
        // Download from central repo
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER_JAVA)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload(true);
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        try (InputStream inputStream = Files.newInputStream(packageResponse.getPackageFile().toPath())) {
            transporterDiscoveryService.uploadFile(th, credential, inputStream,
                    packageResponse.getPackageFile().getName().replace("_", "-"), pl);
        }
    }

    /**
     * Fills the header template with 24 positional arguments, {0} to {23}. Their order must match
     * the placeholders in header.ps1: adding, removing or reordering an argument shifts every
     * later placeholder.
     */
    private String createScriptHeader(final WindowsTransporterPackageOptions packageOptions, final String installLocation) throws IOException {

        String headerTemplate = StreamUtils.readResourceAsString(SCRIPT_HEADER);
        String productName = packageOptions.getProductName();
        String productUuid = packageOptions.getProductUuid();
        String support = packageOptions.getSupportEmail();
        String website = packageOptions.getWebsiteUrl();
        String version = packageOptions.getVersion();
        String company = packageOptions.getCompanyFull();
        // Same value that getTransporterFolder builds for install.bat, so the header and the batch
        // file agree on the transporter folder.
        String transporterInstallLocation = installLocation + "\\" + "transporter";
        // Integer.toString is used instead of MessageFormat number formatting, which would add
        // locale grouping, for example 9446 as "9,446".
        String port = Integer.toString(packageOptions.getPort());
        // The "##########" pattern turns off grouping separators. With port 9446 and range 9448 to
        // 10000 this yields "9446","9448-10000" instead of "10,000".
        String firewallPortRange = MessageFormat
                .format("\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"",
                        packageOptions.getPort(),
                        packageOptions.getDataPortRangeStart(),
                        packageOptions.getDataPortRangeEnd());
        String serviceDescription = LangRemoteDeploy
                .get("service.package.windows.transporter.service.description", productName);
        // Produces "<product name> Transporter" as the Windows service display name.
        String transporterServiceDisplayName = MessageFormat.format("{0} " + "Transporter", productName);
        String dependencySuccessCodes = collectDependencySuccessCodes(packageOptions);

        boolean optionalDependency = isOptionalDependency(packageOptions);

        return MessageFormat.format(headerTemplate,
                productName, productUuid, support, website,
                version, company,
                installLocation,
                transporterInstallLocation,
                REGISTRY_FILE, UNINSTALL_SCRIPT,
                toJavaPrefsName(productUuid),
                toJavaPrefsName("InstallerHive"),
                port,
                firewallPortRange,
                TRANSPORTER_SERVICE,
                transporterServiceDisplayName,
                TRANSPORTER_SERVICE_BINARY,
                serviceDescription,
                ICON_FILE, String.valueOf(true), String.valueOf(optionalDependency),
                dependencySuccessCodes,
                String.valueOf(packageOptions.isSkipVcRedist()),
                packageOptions.getPackageFile().getName().replace("_", "-"));
    }

    /**
     * Only the first dependency's success codes are used. For example, successOn {0, 3010} gives
     * "0", "3010" with each code quoted, while a null or empty list gives the bare default 0. An
     * empty successOn array gives an empty string.
     */
    private String collectDependencySuccessCodes(WindowsTransporterPackageOptions packageOptions) {
        String successCodes = DEFAULT_SUCCESS_CODE;
        final List<Dependency> dependencies = packageOptions.getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            int[] successCodeArray = dependencies.get(0).getSuccessOn();
            successCodes = Arrays.stream(successCodeArray)
                    .mapToObj((s) -> "\"" + s + "\"")
                    .collect(Collectors.joining(", "));
        }
        return successCodes;
    }

    /**
     * Returns true only when every dependency is optional, so an empty list also yields true. The
     * list must not be null.
     */
    private boolean isOptionalDependency(WindowsTransporterPackageOptions packageOptions) {
        boolean optionalDependency = true;
        final List<Dependency> dependencies = packageOptions.getDependencies();
        for (final Dependency dependency : dependencies) {
            if (!dependency.isOptional()) {
                optionalDependency = false;
                break;
            }
        }
        return optionalDependency;
    }

    /**
     * Converts a name the way Java Preferences stores node names in the Windows Registry:
     * a "\" becomes "//", a "/" becomes "\" and every capital letter is prefixed with "/".
     *
     * @param javaName a Java name
     * @return the corresponding Windows-friendly name
     * @throws FeatureNotSupportedException for a name with characters below 0x20 or above 0x7F
     */
    private static String toJavaPrefsName(final String javaName) {
        // Worked example: "A\b/c" becomes "/A//b\c". Only ASCII capitals get a prefix; digits and
        // lowercase letters pass through unchanged.
        StringBuilder windowsName = new StringBuilder();

        for (int i = 0; i < javaName.length(); i++) {
            final char ch = javaName.charAt(i);
            // Any character outside 0x20 to 0x7F, including every non-ASCII character, fails the
            // whole conversion instead of being skipped.
            if (ch < CODE_SPACE || ch > CODE_DELETE)
                throw new FeatureNotSupportedException("unable to convert to Windows name");

            if (ch == '\\')
                windowsName.append("//");
            else if (ch == '/')
                windowsName.append('\\');
            else if (ch >= 'A' && ch <= 'Z')
                windowsName.append('/').append(ch);
            else
                windowsName.append(ch);
        }

        return windowsName.toString();
    }

    /**
     * Appends the fixed "transporter" subfolder with a backslash separator.
     */
    private static String getTransporterFolder(final String installLocation) {
        return installLocation + "\\" + "transporter";
    }

    /**
     * Builds the options for an upgrade from the stored TRANSPORTER package and the running
     * product's identity. Each dependency is copied into a new Dependency with its file, success
     * codes and optional flag.
     */
    private WindowsTransporterPackageOptions createPackageOptions(ProductVersion productVersion) throws PackageStorageException {

        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload(true);
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), it.isOptional()))
                .collect(Collectors.toList());
        // Defaults to false when the setting is absent.
        boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        // The control port is 9446 and the data port range is 9448 to 10000; both go into the
        // header's firewall rule.
        options.setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setPort(9446)
                .setProductName(productVersion.getProductName())
                .setCompanyFull(productVersion.getCompanyFull());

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

    /**
     * Returns null: this class reaches the host through the discovery service and never uses a
     * transporter VM.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    /**
     * Returns null: no SSH connection is used, because all commands and uploads go through the
     * discovery service.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        return null;
    }
}
