/*
 * Upgrades the transporter on a generic Linux host by sending it a new installer through the
 * discovery service's remote command and upload calls. upgrade handles progress and logging and
 * calls deployTransporterByTransporter. That method asks the host for its working directory with
 * pwd and derives the install and temp folders from it. It then fetches the Linux x86_64 installer
 * and its dependencies from package storage and passes them through deploy to
 * deployLinuxInstaller. deployLinuxInstaller clears leftovers, uploads the installer, the
 * dependencies and the bundled update script, runs the script, polls the installed version file
 * when that run reports failure, and deletes the uploads again in a finally block. Each layer
 * wraps any Throwable in GenericTransporterDeploymentServiceException, so one failure can arrive
 * wrapped several times.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenericLinuxTransporterDeploymentService extends AbstractTransporterDeploymentService {

    //region Services and params

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Every remote step in this class goes through this service: shell commands on the host and
     * file uploads to it.
     */
    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    protected TransporterService transporterService;

    //endregion

    //region Constants

    private final static String TRANSPORTER_UPDATE_FOLDER = "scripting/autoupdate/";
    /**
     * The bundled script's name is also the bare name it is uploaded under, the name the remote
     * command moves into the temp folder, and the name the cleanup later deletes.
     */
    private final static String TRANSPORTER_UPDATE_SCRIPT = "transporter.sh";

    //endregion

    private final static String TRANSPORTER_UPDATE_SCRIPT_PATH = TRANSPORTER_UPDATE_FOLDER + TRANSPORTER_UPDATE_SCRIPT;


    /**
     * Upgrades the transporter on the request's host and returns SUCCEEDED with the deployed key.
     * Progress is set to 10, the deployment reports within the 15–95 span, and progress then ends
     * at 100. Any Throwable raised in the try, including one that is already wrapped, is logged as
     * an upgrade failure and wrapped again.
     */
    public UpgradeTransporterResponse upgrade(UpgradePhysicalTransporterRequest request) throws GenericTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();

        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", th.getName());

            // upgrade Transporter
            transporterHostService.setProgress(th, 10);
            DeployTransporterResponse response = deployTransporterByTransporter(th, request.getProgressListener().withSpan(15, 95));
            transporterHostService.setProgress(th, 100);

            // Reaching this line means deployment threw nothing, because a FAILURE result has
            // already become an exception. SUCCEEDED is therefore the only result built here.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", Utils.getDescription(t));
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Returns null, because this upgrade path never looks up a VM and reaches the host only
     * through the discovery service.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    /**
     * Returns null as well, because the remote calls use the discovery service with the empty
     * password credential rather than connection info from this hook.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        return null;
    }

    /**
     * Finds the installed transporter, builds the package deployment request and maps the deploy
     * result to a transporter result. The folders come from the remote working directory: if pwd
     * prints /opt/x/transporter, the target is /opt/x/transporter, the parent is /opt/x/ and the
     * temp folder is /opt/x/tmp. The deploy step reports progress within the 10–90 slice of the
     * given listener.
     */
    private DeployTransporterResponse deployTransporterByTransporter(TransporterHost th, ProgressListener pl) throws GenericTransporterDeploymentServiceException {
        try {
            // A password-type credential with a null username and password; each method in this
            // class that runs remote calls builds this same credential.
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);

            // find Transporter location
            String targetFolder;
            try (OutputStream outputStream = new ByteArrayOutputStream()) {
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(th, credential,
                        new String[]{"-c", "pwd"}, outputStream, 86400, null);

                if (response.isFailed()) {
                    throw new PackageDeploymentServiceException(Lang.get("services.transporter.upgrade.remote.failed", response.getExitCode()));
                }

                // Empty output falls back to the default install folder. Otherwise the output is
                // trimmed, which removes the trailing newline that pwd prints.
                targetFolder = outputStream.toString().isEmpty()
                        ? "/opt/acmesoft/transporter"
                        : outputStream.toString().trim();
            }

            // get parent folder
            Matcher matcher = PATH_PATTERN.matcher(targetFolder);
            // Fallback used when the path has no slash before its last segment, for example a bare
            // name like transporter.
            String parentPath = "/opt/acmesoft/";
            if (matcher.find()) {
                parentPath = matcher.group(1);
            }

            // get package
            GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER);

            GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

            // Copies each dependency with its file and success rule, and sets the third
            // constructor argument to true for every one.
            List<Dependency> dependencies = packageResponse.getDependencies().stream()
                    .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true)).collect(Collectors.toList());

            // get product version
            ProductVersion productVersion = VersionService.getProductVersion();

            // create target options
            TransporterPackageOptions options = new TransporterPackageOptions()
                    .setPackageFile(packageResponse.getPackageFile())
                    .setDependencies(dependencies)
                    .setCompanyFull(productVersion.getCompanyFull())
                    .setProductName(productVersion.getProductName());

            // deploy package
            pl.assertNotStopped();
            // The request carries update=true and force=false, but deploy reads only the target,
            // the two folders, the options and the listener. The temp folder has no trailing slash
            // yet; deploy adds it.
            DeployPackageRequest deployRequest = new DeployPackageRequest()
                    .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                    .setTargetFolder(targetFolder)
                    .setTempFolder(parentPath + "tmp")
                    .setProgressListener(pl.withSpan(10, 90))
                    .setForce(false)
                    .setUpdate(true)
                    .setOptions(options);

            DeployPackageResponse deployResponse = deploy(deployRequest, th);
            // Turns a FAILURE result into an exception that carries the remote exit code. The
            // outer catch then wraps that exception once more.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
                int exitCode = deployResponse.getExitCode();
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.upgrade.remote.failed", exitCode), exitCode);
            }

            // After a fresh deployment the method pauses 10 seconds before returning, while
            // ALREADY_EXIST returns at once.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                // Wait 10 seconds
                Utils.sleepPeacefully(10_000L);
            }

            DeployTransporterResponse.RESULT result;
            // Only DEPLOYED and ALREADY_EXIST map to a transporter result, and any other value
            // throws. deployLinuxInstaller itself returns only FAILURE or DEPLOYED, and FAILURE
            // has already thrown above.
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
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Dispatches a package request by target. All three transporter targets use the Linux
     * installer path, and any other target throws, which the catch then wraps again. The temp
     * folder is normalised to end in '/', because the command strings below append file names
     * directly to it.
     */
    public DeployPackageResponse deploy(DeployPackageRequest request, TransporterHost th) throws GenericTransporterDeploymentServiceException {
        try {
            String targetFolder = request.getTargetFolder();
            String tempFolder = addTrailingSlash(request.getTempFolder());
            DeployPackageResponse response = null;

            switch (request.getTarget()) {
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                case PHYSICAL_TRANSPORTER:
                    response = deployLinuxInstaller(targetFolder, tempFolder, request.getOptions(), th, request.getProgressListener());
                    break;
                default:
                    throw new GenericTransporterDeploymentServiceException("target type is not supported: " + request.getTarget());
            }

            return response;
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Uploads and runs the installer, and returns DEPLOYED or FAILURE with the exit code of the
     * last remote command. The cast sits outside the try because the finally block needs
     * packageOptions, so options of another type make this method throw ClassCastException
     * unwrapped. Cleanup and the final progress report of 100 run in every case.
     */
    private DeployPackageResponse deployLinuxInstaller(String targetFolder, String tempFolder, PackageOptions options, TransporterHost th, ProgressListener pl) throws GenericTransporterDeploymentServiceException {
        TransporterPackageOptions packageOptions = (TransporterPackageOptions) options;
        try {
            File packageFile = packageOptions.getPackageFile();
            String fileName = packageFile.getName();
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);

            // clean temp folder
            cleanUploadFiles(tempFolder, packageOptions, th);

            // upload Installer
            DateTime now = DatetimeUtils.getCurrentDatetime();

            long packageSize = packageFile.length();
            String preMsg = LangRemoteDeploy.get("service.package.ssh.uploading.installer", fileName, RenderingUtils.prettyBytes(packageSize));
            alerter.info(preMsg);

            try (InputStream inputStream = new FileInputStream(packageFile)) {
                // Uploaded under its bare file name, like the dependencies and the script. Of
                // these, only the script is moved into the temp folder afterwards.
                transporterDiscoveryService.uploadFile(th, credential, inputStream, fileName, null);

                int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
                // The rate divides by the elapsed whole seconds and uses 1 when the upload took
                // under a second. For example, 120,000,000 bytes in 40 s reports 3,000,000
                // bytes/s, and the same file in 0 s reports the full size as the rate.
                String postMsg = LangRemoteDeploy.get("service.package.ssh.uploading.installer.done", fileName, secondsSpent, RenderingUtils.prettyBytes(packageSize / (secondsSpent != 0 ? secondsSpent : 1)));
                alerter.info(postMsg);
            }

            // upload dependencies
            for (Dependency dependency : packageOptions.getDependencies()) {
                // The timer restarts for each dependency, so each message reports only that
                // dependency's own upload time.
                now = DatetimeUtils.getCurrentDatetime();
                try (InputStream inputStream = new FileInputStream(dependency.getFile())) {
                    transporterDiscoveryService.uploadFile(th, credential, inputStream, dependency.getFile().getName(), null);

                    int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();

                    String postMsg = LangRemoteDeploy.get("service.package.ssh.uploading.dependency.done", dependency.getFile().getName(), secondsSpent, RenderingUtils.prettyBytes(dependency.getFile().length() / (secondsSpent != 0 ? secondsSpent : 1)));
                    alerter.info(postMsg);
                }
            }

            // upload update script
            try (InputStream resource = StreamUtils.getResourceAsStream(TRANSPORTER_UPDATE_SCRIPT_PATH)) {
                transporterDiscoveryService.uploadFile(th, credential, resource, TRANSPORTER_UPDATE_SCRIPT, null);
            }

            pl.assertNotStopped().report(80);
            DeployPackageResponse response;
            String transporterTemptPath = tempFolder + TRANSPORTER_UPDATE_SCRIPT;
            // E.g. tempFolder "/a/b/tmp/" gives: rm -rf /a/b/tmp/ && mkdir /a/b/tmp/ && mv
            // transporter.sh /a/b/tmp/ && chmod 755 /a/b/tmp/transporter.sh && cd .. && nohup
            // /a/b/tmp/transporter.sh. The script is moved from the remote working directory,
            // where it was uploaded by bare name.
            String args = String.format("rm -rf %s && mkdir %s && mv %s %s && chmod 755 %s && cd .. && nohup %s",
                    tempFolder, tempFolder, TRANSPORTER_UPDATE_SCRIPT, tempFolder,
                    transporterTemptPath, transporterTemptPath);
            // The whole chain runs in one shell. && stops at the first failing step, and that
            // step's exit code decides whether polling starts.
            try (OutputStream output = new ByteArrayOutputStream()) {
                ExecuteCommandResponse executeCommandResponse = transporterDiscoveryService.executeCommandLinux(th, credential,
                        new String[]{"-c", args}, output, 86400, null);

                alerter.info(output.toString());
                // A failed run starts polling for the installed version file, unless its exit code
                // is the folder-not-empty code. That code, like a successful run, skips polling
                // and goes straight to the result.
                if (executeCommandResponse.isFailed() && executeCommandResponse.getExitCode() != PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {

                    // wait until Transporter is updated
                    int waitPeriod = 2 * 60 * 1000 + 30 * 1000;
                    int waited = 0;
                    // Checks every 10,000 ms (150,000 / 15) until cat of the version file succeeds
                    // or 150,000 ms have been waited, so there are at most 15 checks.
                    int waitTime = waitPeriod / 15;

                    do {
                        Utils.sleepPeacefully(waitTime);
                        waited += waitTime;

                        // Each check replaces executeCommandResponse, so the last check's outcome
                        // and exit code become the method's result.
                        executeCommandResponse = transporterDiscoveryService.executeCommandLinux(th, credential,
                                new String[]{"-c", "cat " + targetFolder + "/" + "version"}, null, 86400, null);

                    } while (!executeCommandResponse.isSuccess() && waited < waitPeriod);

                    if (executeCommandResponse.isFailed()) {
                        alerter.error(LangRemoteDeploy.get("service.package.ssh.running.installer.failed", fileName, executeCommandResponse.isSuccess(), executeCommandResponse.getExitCode()));
                    }

                }

                pl.report(95);
                // FAILURE if the last command failed, otherwise DEPLOYED. The exit code is kept
                // for the caller's exception message.
                response = new DeployPackageResponse(executeCommandResponse.isFailed() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED,
                        executeCommandResponse.getExitCode(), null, null);
            }

            return response;

        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        } finally {
            try {
                // Deletes the uploads from the temp folder again. A
                // TransporterDiscoveryServiceException here is only printed, so it cannot replace
                // the method's result or its exception.
                cleanUploadFiles(tempFolder, packageOptions, th);
            } catch (TransporterDiscoveryServiceException e) {
                e.printStackTrace();
            }
            // Progress ends at 100 whether the method succeeds or fails.
            pl.report(100);
        }
    }

    /**
     * Deletes the update script, the installer and each dependency from tempFolder, which must
     * already end in '/'. rm -f succeeds when a file is missing and the responses are ignored, so
     * this also runs without error before anything has been uploaded.
     */
    private void cleanUploadFiles(String tempFolder, TransporterPackageOptions packageOptions, TransporterHost th) throws TransporterDiscoveryServiceException {
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);

        // remove update script
        transporterDiscoveryService.executeCommandLinux(th, credential, new String[]{"-c", "rm -f " + tempFolder + TRANSPORTER_UPDATE_SCRIPT}, null, 86400, null);

        // remove package
        transporterDiscoveryService.executeCommandLinux(th, credential, new String[]{"-c", "rm -f " + tempFolder + packageOptions.getPackageFile().getName().replace("&", "\\&")}, null, 86400, null);

        // remove dependencies
        for (Dependency dependency : packageOptions.getDependencies()) {
            // An '&' in a file name is escaped as '\&', so the shell reads it as part of the name
            // rather than as the background operator. For example, a&b.rpm becomes rm -f
            // /x/tmp/a\&b.rpm.
            transporterDiscoveryService.executeCommandLinux(th, credential, new String[]{"-c", "rm -f " + tempFolder + dependency.getFile().getName().replace("&", "\\&")}, null, 86400, null);
        }
    }

    /**
     * Appends '/' only when it is missing: /a/b/tmp becomes /a/b/tmp/, and /a/b/tmp/ stays
     * unchanged.
     */
    private String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Captures everything up to and including the slash before the last path segment, ignoring
     * trailing slashes, so /opt/x/transporter and /opt/x/transporter/ both give /opt/x/.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("(.*\\/)[^/]+\\/*$");
}
