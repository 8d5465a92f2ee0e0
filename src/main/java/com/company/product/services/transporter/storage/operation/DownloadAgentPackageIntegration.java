/*
 * Fetches the agent installer for Linux or Windows into a given file, taking its link and SHA-256
 * hash from the update-check response for the running product's short version. run calls
 * downloadAgent. There, one thread at a time registers the shared operation under LOCK and
 * performs runDownloadAgentOperation, while other callers wait for it and then check the file. The
 * download path checks the URL, reuses an existing file whose hash matches, downloads otherwise,
 * and verifies the hash before accepting the result. Every failure is wrapped in
 * PackageStorageException, and a partly written file is deleted.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.SignatureNotValidException;
import com.company.product.services.home.updateCheck.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse.DownloadLinkInfoWrapper;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component
public class DownloadAgentPackageIntegration extends DownloadTransporterPackageIntegration {

    /**
     * Generated once when the class loads, so all instances share it and it differs between runs
     * of the application.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    /**
     * A failure is only reported when a file is still present at targetFile afterwards, for
     * example an older copy that could not be deleted, so the caller goes on with that file; with
     * no file the error is rethrown.
     */
    @Override
    public void run(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener progressListener) throws PackageStorageException {
        try {
            downloadAgent(targetFile, packageOs, progressListener);
        } catch(Throwable t) {
            if(!targetFile.exists()) {
                throw t;
            } else {
                alerter.error(t);
            }
        }
    }

    @Override
    public void runForDependentFile(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener progressListener) throws PackageStorageException {
    }

    /**
     * Accepts every file, so both validatePackage calls in the download path pass and only the
     * hash comparison decides whether a file is kept.
     */
    @Override
    public void validatePackage(File packageFile) throws PackageStorageException {
    }

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    /**
     * Returns false for every file name.
     */
    @Override
    public boolean isDownloadSupported(String fileName) {
        return false;
    }

    private void downloadAgent(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener pl) throws PackageStorageException {
        boolean operationCreated = false;
        try {
            // A waiter whose file is still missing afterwards (the other download was for another
            // OS or failed) tries again, and may then run the download itself.
            do {
                // The unsynchronized check skips LOCK while an operation is running; the second
                // check inside LOCK makes sure only one thread registers.
                if(getOperation() == null) {
                    synchronized (LOCK) {
                        if(getOperation() == null) {
                            registerOperation(pl);
                            operationCreated = true;
                        }
                    }
                }
                if(operationCreated) {
                    runDownloadAgentOperation(targetFile, packageOs, pl);
                } else { // Already in progress by another thread
                    waitForDownloadTransporterOperation(pl);
                }
            } while (!operationCreated && !targetFile.exists());
            // Also checked after this thread's own download, which may have failed and left no
            // file.
            if(!targetFile.exists()) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.agent.no.local"));
            }
            // Success
        } catch(Throwable t) {
            throw new PackageStorageException(t);
        } finally {
            // Only the registering thread unregisters, so a waiter never clears another thread's
            // operation.
            if(operationCreated) {
                unregisterOperation();
            }
        }
    }

    private void runDownloadAgentOperation(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener pl) throws PackageStorageException {
        boolean deleteTargetFile = false;
        try {
            //Find Link
            DownloadLinkInfoWrapper downloadLinkInfoWrapper = getAgentFileUrl();
            // Any value other than LINUX, null included, selects the Windows link.
            DownloadLinkInfo downloadLinkInfo = packageOs == PackageStorageConstants.PACKAGE_OS.LINUX ? downloadLinkInfoWrapper.getLinux() : downloadLinkInfoWrapper.getWindows();
            String agentFileUrl = downloadLinkInfo.getLink();
            alerter.l7info("services.transporter.storage.agent.download.url", agentFileUrl);
            // Run HTTP Exists
            ExistsResponse existsResponse = HttpUtils.exists(agentFileUrl);
            // With no exception and HTTP code 0, nothing is logged before the generic inaccessible
            // error.
            if(!existsResponse.isExists()) {
                if(existsResponse.getException() != null) {
                    alerter.error(existsResponse.getException());
                } else if(existsResponse.getHttpCode() != 0) {
                    alerter.l7error("services.transporter.storage.agent.download.failed", existsResponse.getHttpCode(), existsResponse.getHttpMessage());
                }
                throw new PackageStorageException(Lang.get("services.transporter.storage.agent.inaccessible"));
            }
            // From here on, the URL reported by the exists check is used for logging and the
            // download instead of the raw link.
            agentFileUrl = existsResponse.getTargetUrl().toExternalForm();
            boolean downloadRequired = true;
            boolean oldFileExists = targetFile.exists();
            if(oldFileExists) {
                try {
                    validatePackage(targetFile);
                    // file exists, compare hash code
                    String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
                    // The comparison ignores case, so a hash given in upper case still matches a
                    // lower-case local one.
                    if(downloadLinkInfo.getHash().equalsIgnoreCase(localHash)) {
                        downloadRequired = false;
                    }
                } catch(Throwable t) {
                    // error while checking the existing file, it is downloaded again
                    alerter.error(t);
                }
            }
            if(!downloadRequired) {
                // No need to download again, already downloaded, leaving...
                alerter.l7info("services.transporter.storage.agent.download.skip.version");
                return;
            }
            // A file that cannot be deleted ends the method without error; downloadAgent then
            // finds the old file and reports success, so the outdated copy stays in use.
            if(oldFileExists) {
                boolean deleted = false;
                try {
                    deleted = targetFile.delete();
                } catch(Throwable e) {
                    alerter.error(e);
                }
                if(!deleted) {
                    alerter.l7warn("services.transporter.storage.agent.download.skip.delete");
                    return;
                }
            }
            alerter.l7info("services.transporter.storage.agent.download.start", existsResponse.getContentLength(), agentFileUrl);
            DateTime start = DatetimeUtils.getCurrentDatetime();
            // Failures before this point, such as a missing link or a failed exists check, never
            // delete a file already on disk.
            try {
                // from here on, a failure deletes the partially downloaded target file
                deleteTargetFile = true;
                HttpUtils.downloadToFile(agentFileUrl, targetFile, pl);
            } catch(SocketTimeoutException e) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.agent.download.timed.out"));
            }
            DateTime end = DatetimeUtils.getCurrentDatetime();
            // Joda counts whole seconds, so a 90.7-second download is reported as 90.
            int seconds = Seconds.secondsBetween(start, end).getSeconds();
            alerter.l7info("services.transporter.storage.agent.download.finish", RenderingUtils.prettySeconds(seconds));

            // calculate hash code for downloaded file
            String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
            // A mismatch throws after deleteTargetFile was set, so the outer catch removes the
            // downloaded file.
            if(!downloadLinkInfo.getHash().equalsIgnoreCase(localHash)) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.agent.download.checksum.invalid"));
            }
            // check downloaded package
            validatePackage(targetFile);
            // Everything is ok now, go ahead
        } catch(Throwable t) {
            // True only once the download has begun, so an earlier failure leaves any existing
            // file alone.
            if(deleteTargetFile) {
                FileUtils.deleteQuietly(targetFile);
            }
            throw new PackageStorageException(t);
        }
    }

    /**
     * Looks up the link entry for the current short product version. A bad signature, any other
     * update-check failure, a null map and a missing key each end in a PackageStorageException
     * with its own message.
     */
    private DownloadLinkInfoWrapper getAgentFileUrl() throws PackageStorageException{
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.get("services.transporter.storage.agent.download.link.digital.signature.invalid"));
        } catch(UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.get("services.transporter.storage.agent.download.link.inaccessible"));
        }
        Map<String, DownloadLinkInfoWrapper> productVersionAgentDownloadLinkMap = updateCheckResponse.getProductVersionAgentDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        if(productVersionAgentDownloadLinkMap == null) {
            throw new PackageStorageException(Lang.get("services.transporter.storage.agent.no.download.link1"));
        }

        if(!productVersionAgentDownloadLinkMap.containsKey(currentProductVersion)) {
            throw new PackageStorageException(Lang.get("services.transporter.storage.agent.no.download.link2"));
        }
        return productVersionAgentDownloadLinkMap.get(currentProductVersion);
    }
}
