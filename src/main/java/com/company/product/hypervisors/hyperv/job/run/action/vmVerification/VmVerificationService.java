/*
 * Supports VM verification on Hyper-V in two ways. waitForOsBoot waits for integration tools using
 * a timeout derived from RTO minutes and an optional delay in seconds, then logs the result
 * alongside the VM's KVP exchange data. makeScreenshot asks the host's virtual system management
 * service for a thumbnail, sizing it by host version and the VM's video heads. It decodes the
 * thumbnail from RGB565, writes it as a JPEG with a random name under the "screenshot-data"
 * storage folder, then stamps the VM name and current time on it. Apart from the injected
 * services, the methods share no state.
 */
package com.company.product.hypervisors.hyperv.job.run.action.vmVerification;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.company.product.utils.serialization.SerializationUtils;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VideoHead;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("HypervVmVerificationService")
public class VmVerificationService {
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    private static final String FINAL_SCREENSHOT_EXT = ".jpg";

    @PostConstruct
    private void init() throws StorageFolderServiceException {
    }

    /**
     * rto is in minutes and delay in seconds. Example: rto 10 and delay 30 give 600000 ms and
     * 30000 ms, and a null delay means no delay.
     */
    public WaitForIntegrationToolsAvailableResponse waitForOsBoot(ProgressListener progressListener, Msvm_ComputerSystem vm, Integer rto, Integer delay) throws Exception {
        long timeoutMillis = rto * 60 * 1000;
        long delayMillis = delay != null ? delay * 1000 : 0;

        // wait for os
        WaitForIntegrationToolsAvailableResponse response = HypervUtils.waitForIntegrationToolsAvailable(progressListener, vm, timeoutMillis, delayMillis);

        // log extended result
        try {
            // Logging sits in its own try block, so a failure to read or print the KVP data is
            // logged and the wait response is still returned.
            Map<String, String> kvpMap = vm.getKvpExchangeComponentsMap();
            alerter.l7info("hyperv.services.jobrunner.job.action.vv.result", response.toString(), new SerializationUtils.PrettyPrintingMap(kvpMap).toString());
        } catch (Exception ex) {
            alerter.l7error("hyperv.services.jobrunner.job.action.vm.kvp.dump.failed", ex.getMessage());
        }

        return response;
    }

    public File makeScreenshot(HypervService hypervService, Msvm_ComputerSystem hypervVm) throws Exception {
        // create and persist file
        BufferedImage image = createScreenshot(hypervService, hypervVm);
        File targetDir = storageFolderService.getFolder("screenshot-data");
        File targetFile = generateScreenshotFileName(targetDir);
        // The unwatermarked image is written first, so a usable file exists even if watermarking
        // fails.
        ImageUtils.writeJpegImage(image, targetFile);

        // add watermark to screenshot
        if (addWatermarkToImage(image, hypervVm.getElementName())) {
            // After a successful watermark, the same file is overwritten with the stamped image.
            ImageUtils.writeJpegImage(image, targetFile);
        }

        return targetFile;
    }

    private BufferedImage createScreenshot(HypervService hypervService, Msvm_ComputerSystem hypervVm) throws HypervException {
        int width = 0;
        int height = 0;

        // resolve get screenshot params
        HypervJavaConstants.HYPERV_VERSION hostVersion = hypervService.extractVersion();
        // This comparison relies on the declaration order of HYPERV_VERSION, treating every
        // constant before V2016 as legacy.
        boolean legacyVersion = hostVersion.ordinal() < HypervJavaConstants.HYPERV_VERSION.V2016.ordinal();

        if (legacyVersion) {
            // hosts older than 2016 get a fixed 4:3 thumbnail size
            width = 192;
            height = 144;
        } else {
            List<Msvm_VideoHead> videoHeads = hypervVm.getVideoHeads();
            if (videoHeads != null && !videoHeads.isEmpty()) {
                // The first head whose width is above 0 and below 800 supplies both dimensions.
                // Example: heads at 1024x768 and 640x480 give 640x480.
                for (Msvm_VideoHead videoHead : videoHeads) {
                    Long currentHorizontalResolution = videoHead.getCurrentHorizontalResolution();
                    if (currentHorizontalResolution != null && currentHorizontalResolution > 0 && currentHorizontalResolution < 800) {
                        width = currentHorizontalResolution.intValue();
                        height = videoHead.getCurrentVerticalResolution().intValue();

                        break;
                    }
                }
            }

            // if non recognized - use default mode
            if (width == 0) {
                // The 800x600 fallback also covers VMs whose only heads are 800 pixels wide or
                // wider.
                width = 800;
                height = 600;
            }
        }

        // get raw binary data
        Msvm_VirtualSystemManagementService virtualSystemManagementService = hypervService.getVirtualSystemManagementService();
        // The requested size must match the size passed to the decoder below, since the raw buffer
        // carries no dimensions of its own.
        byte[] imageData = virtualSystemManagementService.getVirtualSystemThumbnailImage(hypervVm.getInstanceId(), width, height);

        // return converted image
        return ImageUtils.readRgb565Image(imageData, width, height);
    }

    /**
     * Returns false instead of throwing, so a failed watermark only logs an error and keeps the
     * plain screenshot.
     */
    private boolean addWatermarkToImage(BufferedImage image, String text) {
        try {
            // The watermark text is the given name, stamped with the current time in the locale's
            // timestamp format.
            ImageUtils.addWatermark(image, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
            return true;
        } catch (Throwable t) {
            alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark", Utils.getDescription(t));
            return false;
        }
    }

    private File generateScreenshotFileName(File targetDir) {
        // Random UUID names keep successive screenshots in the shared folder from overwriting each
        // other.
        return new File(targetDir, UUID.randomUUID().toString() + FINAL_SCREENSHOT_EXT);
    }
}
