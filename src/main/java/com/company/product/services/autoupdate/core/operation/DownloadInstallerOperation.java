/*
 * Downloads the installer for the newest product version into the updates folder. run claims the
 * shared auto-update state under LOCK and registers a unique operation. It then clears and checks
 * the folder, asks UpdateCheckService for the latest release and rejects jumps of two or more
 * major versions. Next it picks the OS-specific link and optional hash, streams the file with
 * progress, verifies SHA-256 and raises a finished or stopped event. Every failure is rethrown as
 * AutoUpdateServiceException; the finally block writes the end state only if this run claimed it,
 * then releases HTTP resources.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.DownloadInstallerFinishedEvent;
import com.company.product.services.autoupdate.core.event.DownloadInstallerStoppedEvent;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.HashUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownloadInstallerOperation extends AbstractOperation {

    @Autowired
    private UpdateCheckService updateCheckService;

    private static final String PRODUCT_TYPE_WINDOWS_TOKEN = "windows";
    private static final String PRODUCT_TYPE_LINUX_TOKEN = "linux";

    private static final String DOWNLOAD_HASH_SUFFIX = "Hash";

    public void run() throws AutoUpdateServiceException {
        String failureReason = null;
        Operation operation = null;
        ProgressListener pl = null;
        CloseableHttpClient httpClient = null;
        HttpGet httpGet = null;
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;
        // Tracks whether this run changed the state. If the start is rejected because another run
        // is active, the finally block must leave that run's state alone.
        boolean stateOwned = false;
        try {
            pl = getProgressListener();
            operation = new AutoUpdateOperation(Lang.get("autoupdate.operation.download.installer.name"), pl);
            // The check and the state change share the static LOCK, so two operations cannot both
            // see an idle state and both switch to DOWNLOADING.
            synchronized (LOCK) {
                ensureValidStateForCreate();
                autoUpdateService.updateState(AutoUpdateState.STATE.DOWNLOADING, null, pl);
                stateOwned = true;
            }
            operationService.registerUnique(AUTO_UPDATE_VID, operation);

            // Files from earlier downloads are deleted before the free-space check, so they do not
            // count against it.
            cleanUp();
            File folder = new File("updates");
            if (!folder.exists()) {
                folder.mkdir();
            }
            checkFreeSpace(folder);

            ProductVersion productVersion = VersionService.getProductVersion();
            ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);

            // Updating across more than one major version is not supported
            String version = productVersion.getShortVersion();
            String newVersion = updateCheckResponse.getProductVersionShort();
            // Only the part before the first dot is compared. For example, 11.2 to 13.0 gives 13 -
            // 11 = 2 and is rejected, while 12.0 gives 1 and passes. A lower new major gives a
            // negative number and passes, and a version with no dot makes substring throw, ending
            // as DOWNLOAD_FAILED.
            int major = Integer.parseInt(version.substring(0, version.indexOf(".")));
            int newMajor = Integer.parseInt(newVersion.substring(0, newVersion.indexOf(".")));
            int olderThan = newMajor - major;
            if(olderThan >= 2) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.upgrade.major.version.invalid"));
            }

            String downloadProductType = detectDownloadProductType();
            Map<String, String> productTypeDownloadLinkMap = updateCheckResponse.getProductTypeDownloadLinkMap();
            if (productTypeDownloadLinkMap == null || !productTypeDownloadLinkMap.containsKey(downloadProductType)) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.product.type.no.download.link", downloadProductType));
            }
            // The hash sits in the same map under the type plus "Hash", for example "windowsHash";
            // when it is absent, the checksum step is skipped.
            String downloadHash = productTypeDownloadLinkMap.get(downloadProductType + DOWNLOAD_HASH_SUFFIX);
            String downloadLink = productTypeDownloadLinkMap.get(downloadProductType);
            // lastIndexOf keeps the leading slash, so a link ending in /setup.bin gives
            // "/setup.bin" and the file becomes updates/setup.bin.
            String downloadFileName = downloadLink.substring(downloadLink.lastIndexOf("/"));

            File installerFile = new File("updates" + downloadFileName);
            if(!installerFile.exists()) {
                installerFile.createNewFile();
            }

            httpClient = HttpClients.createDefault();
            httpGet = new HttpGet(downloadLink);
            response = httpClient.execute(httpGet);
            responseEntity = response.getEntity();
            if(response.getStatusLine().getStatusCode() != 200) {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.cannot.download.installer", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
            }

            try (OutputStream outputStream = new FileOutputStream(installerFile)) {
                InputStream inputStream = responseEntity.getContent();
                long contentLength = responseEntity.getContentLength();
                // Sizes over 1 GiB are refused, which also keeps the int cast below within range;
                // an unknown, negative length passes and is handed on as is.
                if(contentLength > 1024L * 1024 * 1024) {
                    throw new AutoUpdateServiceException(Lang.get("autoupdate.max.download.size.limit", 1L));
                }
                int fileSize = (int) contentLength;
                StreamUtils.copyStream(inputStream, outputStream, fileSize, pl);
            }
            if(downloadHash != null) {
                String localHash = HashUtils.calculate(installerFile, HashUtils.TYPE.SHA256);
                // Compared ignoring case, so the expected and computed hashes may differ in letter
                // case and still match.
                if(!downloadHash.equalsIgnoreCase(localHash)) {
                    throw new AutoUpdateServiceException(Lang.get("autoupdate.check.installer.checksum.invalid"));
                }
            }
            Thread.sleep(1000);

            // A stopped operation raises a stopped event instead of finished, and the finally
            // block then sets the state to ABSENT.
            if (operation.isStopped()) {
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerStoppedEvent(operation.getDurationSeconds()));
            } else {
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerFinishedEvent(updateCheckResponse.getProductVersion(), operation.getDurationSeconds()));
            }
        } catch (Throwable t) {
            // The reason is set before rethrowing so the finally block records DOWNLOAD_FAILED
            // with that text. Because Throwable is caught, runtime errors and an interrupted sleep
            // end the same way.
            failureReason = getDescription(t);
            throw new AutoUpdateServiceException(t);
        } finally {
            operationService.unregister(operation);

            AutoUpdateState.STATE state = null;
            // No failure plus a stopped operation maps to ABSENT, no failure otherwise maps to
            // DOWNLOAD_SUCCEEDED, and any failure maps to DOWNLOAD_FAILED.
            if (failureReason == null && operation!= null) {
                if (operation.isStopped()) {
                    state = AutoUpdateState.STATE.ABSENT;
                } else {
                    state = AutoUpdateState.STATE.DOWNLOAD_SUCCEEDED;
                }
            } else {
                state = AutoUpdateState.STATE.DOWNLOAD_FAILED;
            }
            if(state != null && stateOwned) {
                autoUpdateService.updateState(state, failureReason, pl);
            }
            // Each HTTP resource is released in its own try block, so one failing release is
            // logged and the rest still run, in the order entity, response, request, client.
            if (responseEntity != null) {
                try {
                    EntityUtils.consume(responseEntity);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            if(httpGet != null) {
                try {
                    httpGet.abort();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            if(httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Deletes every entry directly inside the updates folder under the working directory. A
     * missing folder gives a null list and nothing happens, and any error is logged rather than
     * thrown.
     */
    public void cleanUp() {
        try {
            File folder = new File("updates");
            File[] fList = folder.listFiles();
            if (fList != null) {
                for (File f : fList) {
                    f.delete();
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Windows maps to the windows token, and Ubuntu or generic Linux hosts map to linux. Any other
     * host keeps the empty token, and the caller then checks it against the link map like any
     * other.
     */
    private String detectDownloadProductType() {
        String downloadProductType = "";
        if(OsUtils.isWindows()) {
            downloadProductType = PRODUCT_TYPE_WINDOWS_TOKEN;
        } else if(OsUtils.isLinux()) {
            OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
            switch (localHostType) {
                case UBUNTU:
                case GENERIC_LINUX:
                    downloadProductType = PRODUCT_TYPE_LINUX_TOKEN;
                    break;
                default:
                    break;
            }
        }
        return downloadProductType;
    }

    /**
     * When the root of the chain is an AutoUpdateServiceException, its own message is used, or N/A
     * if it has none. Other failures are described from the outer throwable, not the root cause.
     */
    private String getDescription(Throwable throwable) {
        Throwable rc = Utils.getRootCause(throwable);
        String failureReason;
        if (rc instanceof AutoUpdateServiceException) {
            failureReason = (rc.getMessage() != null) ? rc.getMessage() : "N/A";
        } else {
            failureReason = Utils.getDescription(throwable);
        }
        return failureReason;
    }
}
