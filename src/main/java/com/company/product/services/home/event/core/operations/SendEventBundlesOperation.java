/*
 * Uploads each zip bundle found in the event-data storage folder to the update server, one file at
 * a time, and deletes each file once its upload returns. A static fair lock serializes runs across
 * all instances, so only one run at a time scans the folder and uploads its files.
 */
package com.company.product.services.home.event.core.operations;

import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.UpdateServerDialogServiceException;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.home.updateCheck.SignatureNotValidException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendEventBundlesOperation {

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final Lock SEND_LOCK = new ReentrantLock(true);
    private static final String EVENT_BUNDLE = "EVENT_BUNDLE";

    /**
     * Shared by all instances and never reset, so request identifiers run EVENT_BUNDLE-1,
     * EVENT_BUNDLE-2 and so on for as long as the class stays loaded.
     */
    private static final AtomicInteger bundleCounter = new AtomicInteger(1);

    public void run() throws CallHomeEventServiceException {
        try {
            SEND_LOCK.lockInterruptibly();

            File folder = storageFolderService.getFolder("event-data");
            // A missing, unreadable or non-directory folder ends the run quietly with nothing
            // sent.
            if (!folder.exists() || !folder.canRead() || !folder.isDirectory()) {
                return;
            }

            // listFiles returns null on an I/O error, which is handled as nothing to send. The
            // filter matches any name ending in zip, including the .zip files that
            // CreateEventBundleOperation writes.
            File[] files = folder.listFiles((dir, name) -> name.endsWith("zip"));
            if (files == null) {
                return;
            }

            for (File file : files) {
                sendFile(file);
                // A file is deleted only after its send succeeds. If sendFile throws, the loop
                // stops, and that file and the remaining ones stay on disk for a later run.
                FileUtils.deleteQuietly(file);
            }
        } catch (Throwable t) {
            throw new CallHomeEventServiceException(t);
        } finally {
            SEND_LOCK.unlock();
        }
    }

    private void sendFile(File file) throws
            UpdateServerDialogServiceException, SignatureNotValidException {

        String identifier = EVENT_BUNDLE + "-" + bundleCounter.getAndIncrement();

        SendToUpdateServerRequest sendRequest = new SendToUpdateServerRequest(
                identifier,
                file,
                SendToUpdateServerRequest.ENDPOINT_TYPE.EVENT_BUNDLE
        );
        callHomeDialogService.sendToUpdateServer(sendRequest);

        alerter.l7info("services.call.home.event.sent", file.getAbsolutePath());
    }
}
