/*
 * Supports the verification of a recovered VMware machine. waitForTools waits for the guest tools
 * and then an optional settle delay that a stop request can cut short, and logs the outcome.
 * makeScreenshot fetches the console image from the server's screen endpoint using the session
 * cookie of the machine's connection. It stores the image as a JPEG under the screenshot-data
 * folder and stamps it with the machine name and the current time.
 */
package com.company.product.hypervisors.vmware.job.run.action.vmVerification;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Checks that a recovered VM boots, by its guest tools, and captures a watermarked JPEG screenshot of its console.
 */
@Service("VmwareVmVerificationService")
public class VmVerificationService {
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    private static final String FINAL_SCREENSHOT_EXT = ".jpg";
    /**
     * One minute, passed as all three timeouts of the screenshot HTTP client.
     */
    private static final int HTTP_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(1);
    /**
     * The settle delay is slept in steps of at most one second, so a stop request is noticed
     * within about a second.
     */
    private static final long DELAY_STEP_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Waits up to rto minutes for the guest tools; once they run, the guest gets delay more seconds (none when null)
     * to settle before the screenshot.
     */
    public WaitForToolsResponse waitForTools(ProgressListener progressListener, VirtualMachine vm, Integer rto, Integer delay) throws Exception {
        // rto is in minutes and converted to milliseconds; for example, rto 5 gives 300000 ms.
        WaitForToolsResponse response = VmwareUtils.waitForTools(progressListener, vm, TimeUnit.MINUTES.toMillis(rto));
        // The settle delay runs only after the tools came up; any other result is returned as it
        // is.
        if (response.getResult() == WaitForToolsResponse.RESULT.RUNNING && delay != null) {
            // For example, delay 30 puts the end 30000 ms ahead, slept as about thirty one-second
            // steps.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
            while (System.currentTimeMillis() < end) {
                if (progressListener != null && progressListener.isStopped()) {
                    // A stop during the delay replaces the RUNNING result with STOPPED.
                    response = new WaitForToolsResponse(WaitForToolsResponse.RESULT.STOPPED);
                    break;
                }
                // The last step sleeps only the remaining time, and always at least 1 ms.
                Thread.sleep(Math.min(DELAY_STEP_MS, Math.max(1, end - System.currentTimeMillis())));
            }
        }
        alerter.l7info("vmware.services.jobrunner.job.action.vv.result", vm.getName(), response.getResult());
        return response;
    }

    public File makeScreenshot(VirtualMachine vmwareVm) throws Exception {
        BufferedImage image = createScreenshot(vmwareVm);
        File targetDir = storageFolderService.getFolder("screenshot-data");
        // A random UUID names the file, so each call writes a new file.
        File targetFile = new File(targetDir, UUID.randomUUID().toString() + FINAL_SCREENSHOT_EXT);
        // The image is written before watermarking, so a file exists even if the watermark fails.
        ImageUtils.writeJpegImage(image, targetFile);
        // Only a successful watermark triggers the second write over the same file.
        if (addWatermarkToImage(image, vmwareVm.getName())) {
            ImageUtils.writeJpegImage(image, targetFile);
        }
        return targetFile;
    }

    /**
     * The console image the server renders for the machine, read over HTTPS in the session of the handle.
     */
    private BufferedImage createScreenshot(VirtualMachine vmwareVm) throws Exception {
        ServerConnection connection = vmwareVm.getServerConnection();
        // The URL reuses the authority of the connection's URL and the managed object id of the
        // machine.
        HttpGet get = new HttpGet("https://" + connection.getUrl().getAuthority() + "/screen?id=" + vmwareVm.getMOR().getValue());
        get.setHeader("Cookie", connection.getSessionStr());
        try (CloseableHttpClient client = HttpClientUtils.createHttpClient(HTTP_TIMEOUT_MS, HTTP_TIMEOUT_MS, HTTP_TIMEOUT_MS, true);
             CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200, or a response without a body, fails the screenshot with
            // an IOException that carries the status.
            if (status != HttpStatus.SC_OK || response.getEntity() == null) {
                throw new IOException("screenshot of " + vmwareVm.getName() + ": HTTP " + status);
            }
            try (InputStream in = response.getEntity().getContent()) {
                BufferedImage image = ImageIO.read(in);
                // ImageIO.read returns null when no installed reader understands the data, so that
                // case becomes an IOException.
                if (image == null) {
                    throw new IOException("screenshot of " + vmwareVm.getName() + ": no image");
                }
                // The server sends PNG, which may carry alpha; JPEG takes plain RGB.
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = rgb.createGraphics();
                graphics.drawImage(image, 0, 0, null);
                graphics.dispose();
                return rgb;
            }
        }
    }

    private boolean addWatermarkToImage(BufferedImage image, String text) {
        try {
            // The watermark shows the given name and the current time in the timestamp format.
            ImageUtils.addWatermark(image, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
            return true;
        } catch (Throwable t) {
            alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark", Utils.getDescription(t));
            return false;
        }
    }
}
