/*
 * Downloads the Windows Transporter package and its dependent files into a given target file,
 * letting only one download operation run at a time. run and runForDependentFile call private
 * coordinators, which register an operation under LOCK when none exists and otherwise wait for the
 * running one. The registering thread gets the link from the product update info, checks that the
 * URL is reachable and downloads the file; for the Transporter it also compares the SHA-256 hash.
 * Failures are rethrown only when no target file exists; an existing file is kept and the error is
 * only reported.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.SignatureNotValidException;
import com.company.product.services.home.updateCheck.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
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

/**
 * Download the Windows version of the Transporter.
 */
@Component
public class DownloadTransporterWindowsPackageIntegration extends DownloadTransporterPackageIntegration {

    /** The operation id. */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    /**
     * Any failure is rethrown only if no target file is left on disk; when an earlier copy exists
     * it stays in place and the error is only reported through alerter.
     */
    @Override
    public void run(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener progressListener) throws PackageStorageException {
        try {
            downloadTransporter(targetFile, progressListener);
        } catch (Throwable t) {
            if (!targetFile.exists()) {
                throw t;
            }
            alerter.error(t);
        }
    }

    /**
     * Same failure rule as run, but for a dependent file whose name selects its link in the update
     * info.
     */
    @Override
    public void runForDependentFile(File targetFile, PackageStorageConstants.PACKAGE_OS packageOs, ProgressListener progressListener) throws PackageStorageException {
        try {
            downloadDependency(targetFile, progressListener);
        } catch (Throwable t) {
            if (!targetFile.exists()) {
                throw t;
            }
            alerter.error(t);
        }
    }

    @Override
    public void validatePackage(File packageFile) throws PackageStorageException {
    }

    /**
     * The id is generated once when the class is loaded, so every call in one run returns the same
     * value, while separate runs get different values.
     */
    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    /**
     * Only names contained in DEPENDENT_FILES_DOWNLOAD_SUPPORTED are accepted; any other file name
     * is refused.
     */
    @Override
    public boolean isDownloadSupported(String fileName) {
        return PackageStorageConstants.DEPENDENT_FILES_DOWNLOAD_SUPPORTED.contains(fileName);
    }

    /**
     * This method download (really) the Windows version of the Transporter, see {@link #runDownloadTransporterOperation}, however it only starts {@link DownloadTransporterPackageOperation} if there is
     * no other DownloadTransporterPackageOperation running or waits for the other's to finish.
     *
     * @param targetFile target file to be written
     * @param pl progress listener
     * @throws PackageStorageException the storage exception when package could not be downloaded and was not previously downloaded
     */
    private void downloadTransporter(File targetFile, ProgressListener pl) throws PackageStorageException {
        // Only one thread can reach any time. If no operation, become master, otherwise wait for the master.
        boolean operationCreated = false;
        try {
            // The loop ends once this thread has run the download itself or the target file
            // exists. Example: thread A registers and downloads while B waits; if A fails and
            // leaves no file, B loops, finds no operation and tries the download itself.
            do {
                // Checking and registering happen together under LOCK so two threads can't both
                // see no operation and both start downloading.
                synchronized (LOCK) {
                    if (getOperation() == null) {
                        registerOperation(pl);
                        operationCreated = true;
                    }
                }

                // The download or the wait runs outside LOCK, so other threads can still check for
                // an operation meanwhile.
                if (operationCreated) {
                    runDownloadTransporterOperation(targetFile, pl);
                } else {
                    waitForDownloadTransporterOperation(pl);
                }
            } while (!operationCreated && !targetFile.exists());

            // Guards the case where the loop ended without a file on disk.
            if (!targetFile.exists()) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.local"));
            }

        } catch (Throwable t) {
            throw new PackageStorageException(t);
        } finally {
            // Only the thread that registered the operation removes it, so waiting threads never
            // clear the registration of a download that is still running.
            if (operationCreated) {
                unregisterOperation();
            }
        }
    }

    /**
     * Same coordination as downloadTransporter, but it registers a dependency operation; both
     * methods test the same getOperation() under the same LOCK before registering.
     */
    private void downloadDependency(File targetFile, ProgressListener pl) throws PackageStorageException {
        // Only one thread can reach any time. If no operation, become master, otherwise wait for the master.
        boolean operationCreated = false;
        try {
            do {
                synchronized (LOCK) {
                    if (getOperation() == null) {
                        registerDependencyOperation(pl);
                        operationCreated = true;
                    }
                }

                if (operationCreated) {
                    runDownloadDependencyOperation(targetFile, pl);
                } else {
                    // Waiting uses the same wait method as the Transporter download.
                    waitForDownloadTransporterOperation(pl);
                }
            } while (!operationCreated && !targetFile.exists());

            if (!targetFile.exists()) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.dependency.no.local"));
            }

        } catch (Throwable t) {
            throw new PackageStorageException(t);
        } finally {
            if (operationCreated) {
                unregisterOperation();
            }
        }
    }

    /**
     * Really run the Windows Transporter download process.
     *
     * @param targetFile the target file
     * @param pl the progress listener
     * @throws PackageStorageException the package storage exception
     */
    private void runDownloadTransporterOperation(File targetFile, ProgressListener pl) throws PackageStorageException {
        // Set only just before the download starts, so that only a file written by this call is
        // deleted on failure; an older copy survives when the link lookup or the reachability
        // check fails.
        boolean deleteTargetFile = false;
        final ProductUpdateCheckResponse.DownloadLinkInfo windowsTransporterInfo;
        String windowsTansporterFileUrl;
        try {
            windowsTransporterInfo = getWindowsTransporterFileInfo();
            windowsTansporterFileUrl = windowsTransporterInfo.getLink();
            alerter.l7info("services.transporter.storage.java.download.url", windowsTansporterFileUrl);
            final ExistsResponse existsResponse = HttpUtils.exists(windowsTansporterFileUrl);
            // stop if the Windows Transporter file is not available for download.
            if (!existsResponse.isExists()) {
                if (existsResponse.getException() != null) {
                    alerter.error(existsResponse.getException());
                } else if (existsResponse.getHttpCode() != 0) {
                    alerter.l7error("services.transporter.storage.windows.download.failed", existsResponse.getHttpCode(), existsResponse.getHttpMessage());
                }
                throw new PackageStorageException(Lang.get("services.transporter.storage.windows.inaccessible"));
            }

            // Later logging and downloading use the URL returned by the reachability check instead
            // of the announced link.
            windowsTansporterFileUrl = existsResponse.getTargetUrl().toExternalForm();

            boolean downloadRequired = true;
            boolean oldFileExists = targetFile.exists();
            // An existing file whose SHA-256 hash matches the announced one is kept; any error
            // while checking it falls through to a fresh download.
            if (oldFileExists) {
                try {
                    validatePackage(targetFile);
                    if (!isTransporterDownloadRequired(windowsTransporterInfo, targetFile)) {
                        downloadRequired = false;
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    // If the Transporter package is invalid then we download it again.
                }
            }

            if (downloadRequired) {

                if (oldFileExists) {
                    boolean deleted = false;
                    try {
                        deleted = targetFile.delete();
                    } catch (Throwable e) {
                        alerter.error(e);
                    }

                    // When the old file can't be removed, the method returns without error and
                    // leaves the old file, which the caller then finds and accepts.
                    if (!deleted) {
                        alerter.l7warn("services.transporter.storage.windows.download.skip.delete");
                        return;
                    }
                }

                alerter.l7info("services.transporter.storage.windows.download.start", existsResponse.getContentLength(), windowsTansporterFileUrl);
                DateTime start = DatetimeUtils.getCurrentDatetime();
                // A timeout gets its own message; other errors reach the outer catch.
                try {
                    deleteTargetFile = true;
                    HttpUtils.downloadToFile(windowsTansporterFileUrl, targetFile, pl);
                } catch (SocketTimeoutException e) {
                    throw new PackageStorageException(Lang.get("services.transporter.storage.windows.download.timed.out"));
                }
                DateTime end = DatetimeUtils.getCurrentDatetime();
                // Duration in whole seconds, truncated: a download taking 2.9 seconds is logged as
                // 2 seconds.
                int seconds = Seconds.secondsBetween(start, end).getSeconds();
                alerter.l7info("services.transporter.storage.windows.download.finish", RenderingUtils.prettySeconds(seconds));
                // The checksum comparison ignores case, so upper and lower case hex digits match;
                // a mismatch throws, and the outer catch deletes the new file.
                String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
                if (!windowsTransporterInfo.getHash().equalsIgnoreCase(localHash)) {
                    throw new PackageStorageException(Lang.get("services.transporter.storage.windows.download.checksum.invalid"));
                }

                validatePackage(targetFile);

            } else {
                alerter.l7info("services.transporter.storage.windows.download.skip.version");
            }
        } catch (Throwable t) {
            // Any failure after the download starts, including a checksum mismatch, removes the
            // possibly partial file before the error is rethrown wrapped.
            if (deleteTargetFile) {
                FileUtils.deleteQuietly(targetFile); // delete half-written file
            }
            throw new PackageStorageException(t);
        }
    }

    /**
     * Downloads a dependent file by its file name and fetches it again every time; no local copy
     * is checked and no checksum is compared here.
     */
    private void runDownloadDependencyOperation(File targetFile, ProgressListener pl) throws PackageStorageException {
        boolean deleteTargetFile = false;
        try {
            ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
            Map<String, String> vcRedistDownloadLinkMap = updateCheckResponse.getVcRedistDownloadLinkMap();
            // A missing map, or a file name that isn't a key, means there is no link for this
            // file, so nothing is downloaded.
            if (vcRedistDownloadLinkMap == null || !vcRedistDownloadLinkMap.containsKey(targetFile.getName())) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.dependency.no.download.link", targetFile.getName()));
            }

            String dependentFileUrl = vcRedistDownloadLinkMap.get(targetFile.getName());

            alerter.l7info("services.transporter.storage.dependency.download.url", dependentFileUrl);
            final ExistsResponse existsResponse = HttpUtils.exists(dependentFileUrl);
            // stop if the dependent file is not available for download.
            if (!existsResponse.isExists()) {
                if (existsResponse.getException() != null) {
                    alerter.error(existsResponse.getException());
                } else if (existsResponse.getHttpCode() != 0) {
                    alerter.l7error("services.transporter.storage.dependency.download.failed", existsResponse.getHttpCode(), existsResponse.getHttpMessage());
                }
                throw new PackageStorageException(Lang.get("services.transporter.storage.windows.inaccessible"));
            }

            dependentFileUrl = existsResponse.getTargetUrl().toExternalForm();
            alerter.l7info("services.transporter.storage.dependency.download.start", existsResponse.getContentLength(), dependentFileUrl);
            DateTime start = DatetimeUtils.getCurrentDatetime();
            try {
                deleteTargetFile = true;
                HttpUtils.downloadToFile(dependentFileUrl, targetFile, pl);
            } catch (SocketTimeoutException e) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.windows.download.timed.out"));
            }
            DateTime end = DatetimeUtils.getCurrentDatetime();
            int seconds = Seconds.secondsBetween(start, end).getSeconds();
            alerter.l7info("services.transporter.storage.dependency.download.finish", RenderingUtils.prettySeconds(seconds));
        } catch (Throwable t) {
            if (deleteTargetFile) {
                FileUtils.deleteQuietly(targetFile); // delete half-written file
            }
            throw new PackageStorageException(t);
        }

    }

    /**
     * Even if the Transporter exists locally, check whether its hash differs from the one announced by the server, so that it is downloaded again.
     *
     * @param javaTransporterFileInfo the javaTransporterFileInfo info with the hash property
     * @param targetFile the local file
     * @return true, if is transporter download required
     */
    private boolean isTransporterDownloadRequired(ProductUpdateCheckResponse.DownloadLinkInfo javaTransporterFileInfo, File targetFile) {
        // Returns true when the hashes differ or when hashing or reading the announced hash
        // throws, so an unreadable file is downloaded again.
        try {
            String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
            if (!javaTransporterFileInfo.getHash().equalsIgnoreCase(localHash)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * Returns information of the Windows Transporter file.
     *
     * @return the windows transporter file info
     * @throws PackageStorageException the package storage exception when server is not reachable or when information for the Windows Transporter has not been returned.
     */
    private ProductUpdateCheckResponse.DownloadLinkInfo getWindowsTransporterFileInfo() throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            // A bad signature and other update-check failures are each reported and mapped to
            // their own message.
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.get("services.transporter.storage.windows.download.link.digital.signature.invalid"));
        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.get("services.transporter.storage.windows.download.link.inaccessible"));
        }
        Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> productVersionWindowsTransporterDownloadLinkMap = updateCheckResponse.getProductVersionWindowsTransporterDownloadLinkMap();
        // Links are keyed by the running product's short version, so a version the server doesn't
        // list gets no download link.
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        if (productVersionWindowsTransporterDownloadLinkMap == null || !productVersionWindowsTransporterDownloadLinkMap.containsKey(currentProductVersion)) {
            throw new PackageStorageException(Lang.get("services.transporter.storage.windows.no.download.link"));
        }

        return productVersionWindowsTransporterDownloadLinkMap.get(currentProductVersion);
    }
}
