/*
 * Fetches the transporter disk image into a given file, taking its link and SHA-256 hash from the
 * update-check response for the running product's short version; run does not use its OS argument.
 * downloadTransporterDisk lets one thread register the shared operation under LOCK and run the
 * download, while any other caller waits for it. The download path checks the URL, keeps an
 * existing file whose hash matches, downloads otherwise and checks the new file's hash. Failures
 * are wrapped in PackageStorageException, and a partly written file is deleted.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.SignatureNotValidException;
import com.company.product.services.home.updateCheck.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse.DownloadLinkInfo;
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
public class DownloadTransporterDiskPackageIntegration extends DownloadTransporterPackageIntegration {

    /**
     * Created once per class load and shared by every instance.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    /**
     * An error is only reported, not thrown, while a file is still at targetFile, such as an old
     * copy that could not be deleted.
     */
    @Override
    public void run(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener progressListener) throws PackageStorageException {
        try {
            downloadTransporterDisk(targetFile, progressListener);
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
     * Accepts every file, so the hash comparisons alone decide whether a file is kept.
     */
    @Override
    public void validatePackage(File packageFile) throws PackageStorageException {
    }

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    /**
     * Returns false for any file name.
     */
    @Override
    public boolean isDownloadSupported(String fileName) {        
        return false;
    }

    private void downloadTransporterDisk(File targetFile, ProgressListener pl) throws PackageStorageException {
        boolean operationCreated = false;
        try {
            // Checked only inside LOCK, so exactly one caller registers; unlike the agent
            // download, there is no retry loop.
            synchronized (LOCK) {
                if (getOperation() == null) {
                    registerOperation(pl);
                    operationCreated = true;
                }
            }
            if (operationCreated) {
                runDownloadTransporterDiskOperation(targetFile, pl);
            } else { // Already in progress by another thread
                // After waiting, this thread does not try again: if the other download left no
                // file, the check below fails.
                waitForDownloadTransporterOperation(pl);
            }
            if (!targetFile.exists()) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.local"));
            }
            // Success
        } catch (Throwable t) {
            // Also rewraps the missing-file exception thrown just above.
            throw new PackageStorageException(t);
        } finally {
            // Only the thread that registered clears the operation.
            if (operationCreated) {
                unregisterOperation();
            }
        }
    }

    private void runDownloadTransporterDiskOperation(File targetFile, ProgressListener pl) throws PackageStorageException {
        boolean deleteTargetFile = false;
        try {
            //Find Link
            DownloadLinkInfo transporterDiskInfo = getTransporterDiskFileInfo();
            String transporterDiskFileUrl = transporterDiskInfo.getLink();
            alerter.l7info("services.transporter.storage.disk.download.url", transporterDiskFileUrl);
            // Run HTTP Exists
            ExistsResponse existsResponse = HttpUtils.exists(transporterDiskFileUrl);
            // When there is neither an exception nor an HTTP code, only the generic inaccessible
            // error is raised.
            if (!existsResponse.isExists()) {
                if (existsResponse.getException() != null) {
                    alerter.error(existsResponse.getException());
                } else if (existsResponse.getHttpCode() != 0) {
                    alerter.l7error("services.transporter.storage.disk.download.failed", existsResponse.getHttpCode(), existsResponse.getHttpMessage());
                }
                throw new PackageStorageException(Lang.get("services.transporter.storage.disk.inaccessible"));
            }
            // The URL returned by the exists check replaces the link for logging and the download.
            transporterDiskFileUrl = existsResponse.getTargetUrl().toExternalForm();
            boolean downloadRequired = true;
            boolean oldFileExists = targetFile.exists();
            if (oldFileExists) {
                try {
                    validatePackage(targetFile);
                    // An existing file is kept only when its hash matches; a hashing failure
                    // inside the helper counts as a mismatch.
                    if(!isTransporterDownloadRequired(transporterDiskInfo, targetFile)) {
                        downloadRequired = false;
                    }
                } catch (Throwable t) {
                    // error while checking the existing file, it is downloaded again
                    alerter.error(t);
                }
            }
            if (!downloadRequired) {
                // No need to download again, already downloaded, leaving...
                alerter.l7info("services.transporter.storage.disk.download.skip.version");
                return;
            }
            // If the old file cannot be deleted, the method returns quietly; the caller then sees
            // a file and treats the call as a success with the old copy.
            if (oldFileExists) {
                boolean deleted = false;
                try {
                    deleted = targetFile.delete();
                } catch (Throwable e) {
                    alerter.error(e);
                }
                if (!deleted) {
                    alerter.l7warn("services.transporter.storage.disk.download.skip.delete");
                    return;
                }
            }
            alerter.l7info("services.transporter.storage.disk.download.start", existsResponse.getContentLength(), transporterDiskFileUrl);
            DateTime start = DatetimeUtils.getCurrentDatetime();
            // Earlier failures, such as a missing link, never delete an existing file.
            try {
                // from here on, a failure deletes the partially downloaded target file
                deleteTargetFile = true;
                HttpUtils.downloadToFile(transporterDiskFileUrl, targetFile, pl);
            } catch (SocketTimeoutException e) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.disk.download.timed.out"));
            }
            DateTime end = DatetimeUtils.getCurrentDatetime();
            // Whole seconds only, e.g. 59.9 seconds is logged as 59.
            int seconds = Seconds.secondsBetween(start, end).getSeconds();
            alerter.l7info("services.transporter.storage.disk.download.finish", RenderingUtils.prettySeconds(seconds));

            // calculate hash code for downloaded file
            String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
            // A mismatch is thrown after deleteTargetFile was set, so the downloaded file is
            // removed.
            if (!transporterDiskInfo.getHash().equalsIgnoreCase(localHash)) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.disk.download.checksum.invalid"));
            }
            // check downloaded package
            validatePackage(targetFile);
            // Everything is ok now, go ahead
        } catch (Throwable t) {
            if (deleteTargetFile) {
                FileUtils.deleteQuietly(targetFile);
            }
            throw new PackageStorageException(t);
        }
    }

    /**
     * Returns true, meaning download again, when the hashes differ or hashing fails. In the
     * failure case the exception is printed to standard error and not passed on, e.g. an
     * unreadable file yields true.
     */
    private boolean isTransporterDownloadRequired(DownloadLinkInfo transporterDiskFileInfo, File targetFile) {
        try {
            // file exists, compare hash code
            String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
            return !transporterDiskFileInfo.getHash().equalsIgnoreCase(localHash);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * A null map and a missing version key both give the same no-link error, while signature and
     * other update-check failures get their own messages.
     */
    private DownloadLinkInfo getTransporterDiskFileInfo() throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.get("services.transporter.storage.disk.download.link.digital.signature.invalid"));
        } catch(UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.get("services.transporter.storage.disk.download.link.inaccessible"));
        }
        Map<String, DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap = updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        if(productVersionNutanixTransporterDiskDownloadLinkMap != null && productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(currentProductVersion)) {
            return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
        } else {
            throw new PackageStorageException(Lang.get("services.transporter.storage.disk.no.download.link"));
        }
    }
    
}
