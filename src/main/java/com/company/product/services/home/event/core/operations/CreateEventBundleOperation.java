/*
 * Builds an event bundle on disk from a list of product events. run first gathers metadata in
 * memory through createMetadata. It then writes that metadata as JSON into a single metadata.txt
 * entry of a new zip file in the event-data storage folder, using writeBundle and
 * addMetadataToBundle. Last, it raises an info alert naming the file, the bundle uuid and the
 * event types. SendEventBundlesOperation later picks up zip files from that same folder and
 * uploads them.
 */
package com.company.product.services.home.event.core.operations;

import com.company.product.api.support.eventBundle.EventBundleMetadata;
import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateEventBundleOperation {

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * The format version stamped into each bundle's metadata; every bundle built here carries 1.
     */
    private static int BUNDLE_FORMAT_VERSION = 1;

    /**
     * Returns the zip file written for the given events. The alert lists the events' simple class
     * names joined by commas, so two upgrade events give ProductUpgradeEvent,ProductUpgradeEvent.
     */
    public File run(List<? extends ProductEvent> events) throws CallHomeEventServiceException {

        try {
            // prepare in memory
            EventBundleMetadata metadata = createMetadata(events);

            // write to storage
            File file = writeBundle(metadata);

            // alert and return
            alerter.l7info("services.call.home.event.bundle.generated",
                    file.getAbsolutePath(),
                    metadata.getUuid(),
                    events.stream()
                            .map((it) -> it.getClass().getSimpleName())
                            .collect(Collectors.joining(","))
            );

            return file;
        } catch (Throwable t) {
            // Catching Throwable wraps runtime exceptions and errors as well, so callers only ever
            // see CallHomeEventServiceException.
            throw new CallHomeEventServiceException(t);
        }
    }

    private EventBundleMetadata createMetadata(List<? extends ProductEvent> events)
            throws CallHomeEventServiceException {
        try {
            // prepare bundle
            String deploymentUuid = configurationInfoService.getProductInstallationUuid();

            LicenseInfoResponse licenseInfoResponse = licensingService.getLicenseInfo();

            final List<String> ipList = NetUtils.getCurrentEnvironmentNetworkIps(true, false, true);

            EventBundleMetadata metadata = new EventBundleMetadata()
                    .setUuid(UUID.randomUUID().toString())
                    .setDeploymentUuid(deploymentUuid)
                    .setLocalIpList(ipList == null ? "" : String.join(";", ipList))
                    .setLicenseType(licenseInfoResponse.getType())
                    .setLicensePurpose(licenseInfoResponse.getPurpose())
                    .setLicenseVendor(licenseInfoResponse.getVendor())
                    .setVersion(BUNDLE_FORMAT_VERSION)
            ;

            ProductVersion productVersion = VersionService.getProductVersion();

            // The description is a localized string filled with the product name and version taken
            // from VersionService.
            String description = Lang.get(
                    "services.call.home.event.bundle.description",
                    productVersion.getProductName(),
                    productVersion.getVersion()
            );
            metadata.setDescription(description);

            metadata.setEvents(events);
            return (metadata);
        } catch (Throwable t) {
            throw new CallHomeEventServiceException(t);
        }
    }

    /**
     * Writes the metadata into a new zip file and returns that file. On failure, the catch
     * finishes and closes the stream if it was opened, deletes the partial file, and returns null
     * instead of throwing.
     */
    private File writeBundle(EventBundleMetadata metadata) throws IOException {

        File file = null;
        ZipOutputStream zos = null;

        try {
            file = createOutputFile();
            zos = new ZipOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(file)
                    )
            );

            addMetadataToBundle(metadata, zos);

            // Closes the metadata.txt entry that addMetadataToBundle opened, before finish writes
            // the end of the archive.
            zos.closeEntry();
            zos.finish();
            zos.close();

            return file;
        } catch (Throwable t) {

            if (zos != null) {
                zos.finish();
                zos.close();
            }

            FileUtils.deleteQuietly(file); // clean up on error
            file = null;
        }

        return file;
    }

    /**
     * Opens the metadata.txt entry and leaves it open for writeBundle to close. The JSON is
     * written through a writer over zos using the shared Gson instance.
     */
    private void addMetadataToBundle(EventBundleMetadata metadata, ZipOutputStream zos)
            throws IOException {
        zos.putNextEntry(new ZipEntry("metadata.txt"));

        JsonWriter writer = SerializationUtils.createJsonWriter(zos);

        SerializationUtils.getSharedGsonInstance()
                .toJson(metadata, EventBundleMetadata.class, writer);

        // Flushing pushes the buffered JSON into the entry. The writer is not closed here, which
        // leaves zos for writeBundle to close the entry and finish the archive.
        writer.flush();
    }

    /**
     * Builds the target path in the event-data folder. A localized file-name template is filled
     * with the current time in timestamp format 4, given a .zip suffix, and passed through
     * renderFilename with a dash. That suffix is what SendEventBundlesOperation filters on.
     */
    private File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        String fileName = Lang.get(
                "services.call.home.event.bundle.default.fname",
                RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4())
        );

        String fullFileName = RenderingUtils.renderFilename(
                fileName + "." + "zip", "-"
        );

        return new File(
                storageFolderService.getFolder("event-data"),
                fullFileName
        );
    }
}
