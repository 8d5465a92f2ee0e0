/*
 * Prepares a bootable recovery ISO for this server. It fetches the download link and checksum for
 * the running product version, downloads the image and checks it with SHA-256, then writes the
 * local IP and web UI port into fixed byte offsets inside the image. A sidecar patch file records
 * host, port, image checksum and a patched flag, so later calls re-patch only when something
 * changed and download again only when the checksum changed. Work is guarded by one operation
 * registered under a class-wide id: the first caller does it, and concurrent callers poll until
 * that operation is unregistered.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.BmrManagementException;
import com.company.product.hypervisors.physical.bmr.core.call.CheckBmrIsoMapResponse;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.HashUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.net.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BmrPatchImageOperation {

    /**
     * Generated once when the class loads, so every caller in the process shares one operation id,
     * which is what makes the registry act as a process-wide guard.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();
    /**
     * Static monitor for the double-checked registration in prepareImage, shared across all
     * instances.
     */
    private static final Object LOCK = new Object();
    /**
     * Poll interval in milliseconds (30 seconds) used by waitForExistingOperation.
     */
    private static final long WAIT_OPERATION_TIME = 30000;
    private static final int ISO_IP_ADDRESS_LENGTH = 15;
    /**
     * Width for the port field; "8080" becomes "8080 " before being written.
     */
    private static final int ISO_PORT_LENGTH = 5;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected OperationService operationService;
    @Autowired
    private UserdataSettingsService userdataSettingsService;
    @Autowired
    private UpdateCheckService updateCheckService;
    @Autowired
    private PackageStorageService packageStorageService;


    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    /**
     * Returns null when no run is registered under the shared id; prepareImage and
     * waitForExistingOperation treat null as "nobody is working".
     */
    private Operation getOperation() {
        return this.operationService.get(getOperationUuid());
    }

    private void unregisterOperation() {
        this.operationService.unregister(getOperationUuid());
    }

    /**
     * Registers with a 0 to 100 progress range whose listener is later passed to the download; a
     * DuplicateOperationException here propagates out of prepareImage.
     */
    private void registerOperation() throws DuplicateOperationException {

        Operation operation = new Operation(
                getOperationUuid(),
                Lang.get("physical.bmr.patch.image.operation.name"),
                ProgressListener.create(0, 100, null));

        this.operationService.register(operation);
    }

    /**
     * Downloads to the fixed ISO location, then compares SHA-256 case-insensitively; on mismatch
     * the file is deleted before throwing so no unverified image is left for later calls to patch.
     */
    private void downloadImage(String url, String checksum, ProgressListener pl) throws Exception {

        File imageFile = packageStorageService.getBootableMediaIso();

        HttpUtils.downloadToFile(url, imageFile, pl);
        if (!checksum.equalsIgnoreCase(HashUtils.calculate(imageFile, HashUtils.TYPE.SHA256))) {
            FileUtils.deleteQuietly(imageFile);
            throw new BmrManagementException(Lang.get("physical.bmr.patch.image.checksum.invalid"));
        }
    }

    /**
     * Overwrites the patch file with four entries, each a key constant immediately followed by its
     * value, in the order HOST, PORT, IMAGE_CHECKSUM, PATCH that getLastPatch reads back.
     */
    private void createPatchFile(String host, String port, String imageChecksum, String patch)
            throws Exception {

        File patchFile = packageStorageService.getBootableMediaPatchFile();

        StringBuilder sb = new StringBuilder();
        sb.append(PhysicalConstants.HOST);
        sb.append(host);
        sb.append(PhysicalConstants.LINE_SEPARATOR);
        sb.append(PhysicalConstants.PORT);
        sb.append(port);
        sb.append(PhysicalConstants.LINE_SEPARATOR);
        sb.append(PhysicalConstants.IMAGE_CHECKSUM);
        sb.append(imageChecksum);
        sb.append(PhysicalConstants.LINE_SEPARATOR);
        sb.append(PhysicalConstants.PATCH);
        sb.append(patch);

        FileUtils.writeStringToFile(patchFile, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Edits the file by plain text replacement of key+oldValue with key+newValue for each key in
     * newPatch; keys not in newPatch keep their text. If lastPatch has no value for a key, the
     * search text ends in "null" and nothing matches.
     */
    private void updatePatchFile(File patchFile, HashMap<String, String> lastPatch, HashMap<String, String> newPatch)
            throws Exception {

        String data = FileUtils.readFileToString(patchFile, StandardCharsets.UTF_8);

        for (Map.Entry<String, String> entry : newPatch.entrySet()) {
            data = data.replace(entry.getKey() + lastPatch.get(entry.getKey()), entry.getKey() + newPatch.get(entry.getKey()));
        }
        FileUtils.writeStringToFile(patchFile, data, StandardCharsets.UTF_8);

    }

    /**
     * Reads the first four lines positionally and strips each key prefix to get the value.
     */
    private HashMap<String, String> getLastPatch(File patchFile) {

        HashMap<String, String> patch = new HashMap<>();

        try (FileInputStream fis = new FileInputStream(patchFile)) {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // Malformed UTF-8 raises an error instead of being silently replaced, so a corrupted
            // file ends up in the catch below.
            decoder.onMalformedInput(CodingErrorAction.REPORT);

            InputStreamReader inr = new InputStreamReader(fis, decoder);
            BufferedReader br = new BufferedReader(inr);

            String line = br.readLine();
            patch.put(PhysicalConstants.HOST, line.replace(PhysicalConstants.HOST, ""));

            line = br.readLine();
            patch.put(PhysicalConstants.PORT, line.replace(PhysicalConstants.PORT, ""));

            line = br.readLine();
            patch.put(PhysicalConstants.IMAGE_CHECKSUM, line.replace(PhysicalConstants.IMAGE_CHECKSUM, ""));

            line = br.readLine();
            patch.put(PhysicalConstants.PATCH, line.replace(PhysicalConstants.PATCH, ""));

            br.close();

        } catch (Exception ex) {
            // Any failure, including a file with fewer than four lines (readLine gives null), is
            // only logged; the map returned then holds only the entries read so far.
            this.alerter.error(ex);
        }
        return patch;
    }

    /**
     * Overwrites bytes in place at two fixed offsets of the downloaded ISO; nothing else in the
     * file changes and its length stays the same unless a padded value runs past the end.
     */
    private void patchImage(String hostname, String port) throws Exception {

        File imageFile = packageStorageService.getBootableMediaIso();

        RandomAccessFile randomAccessFile = null;
        try {

            randomAccessFile = new RandomAccessFile(imageFile, "rw");

            // Replace IP Address
            randomAccessFile.seek(PhysicalConstants.IMAGE_DIRECTOR_IP_OFFSET);
            // getBytes uses the platform default charset; digits, dots and spaces encode to one
            // byte each, so the field width in bytes equals the padded length.
            byte[] updateBytes = StringUtils.rightPad(hostname, ISO_IP_ADDRESS_LENGTH, " ").getBytes();
            randomAccessFile.write(updateBytes);

            // Replace TCP Port
            randomAccessFile.seek(PhysicalConstants.IMAGE_DIRECTOR_PORT_OFFSET);
            updateBytes = StringUtils.rightPad(port, ISO_PORT_LENGTH, " ").getBytes();
            randomAccessFile.write(updateBytes, 0, updateBytes.length);

        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException io) {
                throw io;
            }
        }
    }

    /**
     * Entry point. The first caller to register does the download/patch work; callers arriving
     * while it runs block in waitForExistingOperation and then return.
     */
    public void prepareImage() throws Exception {

        boolean operationCreated = false;
        Operation operation = null;
        try {

            // Outer check skips the lock while a run is active; the inner check under LOCK lets
            // only one thread register when several find no operation at once.
            if (getOperation() == null) {
                synchronized (LOCK) {
                    if (getOperation() == null) {
                        registerOperation();
                        operationCreated = true;
                    }
                }
            }
            // Fetched for every caller: the worker needs its progress listener, and the catch
            // block uses it to detect a stop request.
            operation = getOperation();

            if (operationCreated) {
                CheckBmrIsoMapResponse checkBmrIsoMapResponse = checkUpdate();
                // Only the result is checked; the failed reason set by checkUpdate is not included
                // in the thrown message.
                if (checkBmrIsoMapResponse.getResult() == CheckBmrIsoMapResponse.RESULT.FAILED) {
                    this.alerter.info(Lang.get("physical.bmr.check.update.failed"));
                    throw new BmrManagementException(Lang.get("physical.bmr.check.update.failed"));
                }

                this.alerter.info(Lang.get("physical.bmr.patch.image.url", checkBmrIsoMapResponse.getUrl()));
                this.alerter.info(Lang.get("physical.bmr.patch.image.checksum", checkBmrIsoMapResponse.getCheckSum()));

                File patchFile = packageStorageService.getBootableMediaPatchFile();
                // These two values are what end up inside the image and are compared against the
                // last recorded ones to decide whether to re-patch.
                String host = NetUtils.getLocalIp().getIp();
                String port = this.userdataSettingsService.getValue("webui.port");

                boolean downloadImage = false;

                HashMap<String, String> newPatch = new HashMap<>();
                // Both patching paths end with the image patched, so the flag is always set to on.
                newPatch.put(PhysicalConstants.PATCH, PhysicalConstants.PATCH_ON);

                // File patch exists
                if (patchFile.exists()) {
                    // get last patch info
                    HashMap<String, String> lastPatch = getLastPatch(patchFile);

                    // Same checksum means the existing image is reused. It is re-patched only if
                    // the last run left the flag off or the local IP or web UI port changed;
                    // otherwise nothing is written.
                    if (checkBmrIsoMapResponse.getCheckSum().equals(lastPatch.get(PhysicalConstants.IMAGE_CHECKSUM))) {
                        // image exists
                        this.alerter.info(Lang.get("physical.bmr.patch.image.checksum.equal"));

                        if (lastPatch.get(PhysicalConstants.PATCH).equals(PhysicalConstants.PATCH_OFF) || !lastPatch.get(PhysicalConstants.HOST).equals(host) || !lastPatch.get(PhysicalConstants.PORT).equals(port)) {
                            // do patch
                            patchImage(host, port);

                            newPatch.put(PhysicalConstants.HOST, host);
                            newPatch.put(PhysicalConstants.PORT, port);
                            newPatch.put(PhysicalConstants.IMAGE_CHECKSUM, checkBmrIsoMapResponse.getCheckSum());

                            updatePatchFile(patchFile, lastPatch, newPatch);

                            this.alerter.info(Lang.get("physical.bmr.patch.existed.image.successful"));
                        }

                    } else {
                        // if image changes, remove both old patch and image
                        this.alerter.info(Lang.get("physical.bmr.patch.image.removes.file"));

                        // A new checksum invalidates both files; the boolean results of delete are
                        // ignored.
                        File imageFile = packageStorageService.getBootableMediaIso();
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        if (patchFile.exists()) {
                            patchFile.delete();
                        }
                        downloadImage = true;
                    }

                } else {
                    downloadImage = true;
                }

                // Order matters: the patch file is written with the flag off before patchImage
                // runs, and the flag is switched on only afterwards. If patching fails, the next
                // call sees the flag off with a matching checksum and re-patches without
                // downloading again.
                if (downloadImage) {
                    // download image
                    downloadImage(checkBmrIsoMapResponse.getUrl(), checkBmrIsoMapResponse.getCheckSum(), operation.getProgressListener());
                    this.alerter.info(Lang.get("physical.bmr.patch.image.download.successful"));

                    // create patch file
                    createPatchFile(host, port, checkBmrIsoMapResponse.getCheckSum(), PhysicalConstants.PATCH_OFF);

                    // do patch
                    patchImage(host, port);

                    // update patch file
                    HashMap<String, String> lastPatch = getLastPatch(patchFile);
                    // Here newPatch holds only PATCH, since host, port and checksum were just
                    // written by createPatchFile, so only the flag changes.
                    updatePatchFile(patchFile, lastPatch, newPatch);

                    this.alerter.info(Lang.get("physical.bmr.patch.new.image.successful"));
                }

            } else {
                // Another caller registered first; this one returns once that run ends, however it
                // ended.
                waitForExistingOperation();
            }

        } catch (Exception t) {
            this.alerter.error(t);
            // A stop request takes precedence over the actual cause. Any IOException is reported
            // as a missing image file, and everything else is rethrown unchanged.
            if (operation != null && operation.isStopped()) {
                throw new ExecutionStoppedException();
            } else if (t instanceof IOException) {
                throw new BmrManagementException(Lang.get("physical.bmr.image.file.not.found"));
            } else {
                throw t;
            }
        } finally {
            // Only the registering caller unregisters, which also happens on failure, so waiting
            // callers are always released.
            if (operationCreated) {
                unregisterOperation();
            }
        }
    }


    private void waitForExistingOperation() throws Exception {
        while (true) {
            // Returns immediately if the other run already finished; otherwise it re-checks once
            // per interval.
            if (getOperation() == null) return;
            Thread.sleep(WAIT_OPERATION_TIME);
        }
    }

    /**
     * Builds a result that stays FAILED unless update info was read and contains an entry for the
     * current short product version. URL and checksum are set only when the result is OK.
     */
    private CheckBmrIsoMapResponse checkUpdate() {

        Map<String, ProductUpdateCheckResponse.BmrDownloadLinkInfo> bmrIsoMap = null;

        try {
            // get product update info
            ProductUpdateCheckResponse productUpdateCheckResponse = updateCheckService.readProductUpdateInfo(false);
            bmrIsoMap = productUpdateCheckResponse.getBmrIsoMap();
        } catch (Exception ex) {
            // A failure reading update info is only logged, leaving the map null and producing the
            // first failure reason.
            alerter.error(ex);
        }

        String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        CheckBmrIsoMapResponse checkBmrIsoMapResponse = new CheckBmrIsoMapResponse();
        checkBmrIsoMapResponse.setResult(CheckBmrIsoMapResponse.RESULT.FAILED);

        if (bmrIsoMap == null) {
            checkBmrIsoMapResponse.setFailedReason(Lang.get("services.bmr.iso.map.no.download.link1"));
        } else if (!bmrIsoMap.containsKey(currentProductVersion)) {
            checkBmrIsoMapResponse.setFailedReason(Lang.get("services.bmr.iso.map.no.download.link2"));
        } else {
            // For example, if the short version is a key in the map, that entry's link and
            // checksum become the download URL and the value the image is verified against.
            checkBmrIsoMapResponse.setResult(CheckBmrIsoMapResponse.RESULT.OK);
            checkBmrIsoMapResponse.setUrl(bmrIsoMap.get(currentProductVersion).getLink());
            checkBmrIsoMapResponse.setCheckSum(bmrIsoMap.get(currentProductVersion).getChecksum());
        }

        return checkBmrIsoMapResponse;
    }
}
