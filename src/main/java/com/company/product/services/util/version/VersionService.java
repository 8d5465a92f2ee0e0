/*
 * Static holder for the product version, the build ranges that block configuration import, and the
 * record of a product update. Class initialisation reads the ranges from a classpath JSON
 * resource, and reads the previous version and the update time from a file under userdata. The
 * product version is parsed lazily from a classpath text file on its first request.
 * setProductUpdated records an update in memory and writes the previous version to that same file,
 * where the next start reads it back. Production and multitenant mode are delegated to
 * UserdataSettingsServiceImpl.
 */
package com.company.product.services.util.version;

import com.company.product.dto.BuildRange;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

public class VersionService {

    private static ProductVersion productVersion;

    private static List<BuildRange> noUpdateVersions;

    /**
     * Starts false on each start; previousProductVersion and productUpdatedDate are reloaded from
     * the file, but this flag is not.
     */
    private static volatile boolean productUpdated = false;

    private static String previousProductVersion;
    private static DateTime productUpdatedDate;

    /**
     * Guards reading and writing of the previous-version file; getProductVersion locks on the
     * class object instead.
     */
    private static final Object LOCK = new Object();

    static {
        // Both readers print and swallow their exceptions, so missing or broken data never stops
        // class initialisation.
        readNoUpdateVersions();
        readPreviousProductVersion();
    }

    private static void readNoUpdateVersions() {
        try {
            URL url = Thread.currentThread().getContextClassLoader().getResource("config/no-update-versions.json");
            // A missing resource leaves noUpdateVersions null, which
            // canImportConfigurationFromVersion treats as no blocked ranges.
            if (url == null) {
                return;
            }
            String rawNoUpdateVersions = IOUtils.toString(url, StandardCharsets.UTF_8);
            // The resource must be a JSON array of BuildRange objects; a parse error is printed
            // and leaves the list null.
            noUpdateVersions = SerializationUtils.getSharedGsonInstance().fromJson(rawNoUpdateVersions, new TypeToken<ArrayList<BuildRange>>() {}.getType());

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static ProductVersion getProductVersion() {
        // Lazy load with a second null check inside the lock, so the file is parsed once when the
        // read succeeds. After a failure an empty ProductVersion is returned but not kept, so the
        // next call reads the file again.
        if (productVersion == null) {
            synchronized (VersionService.class) {
                if (productVersion == null) {
                    try {
                        readVersion();
                    } catch (VersionServiceException e) {
                        e.printStackTrace();
                        return new ProductVersion();
                    }
                }
            }
        }
        return productVersion;
    }

    public static boolean isMultitenantMode() {
        return UserdataSettingsServiceImpl.isMultitenantMode();
    }

    public static boolean isProductionMode() {
        return UserdataSettingsServiceImpl.isProductionMode();
    }

    public static boolean isProductUpdated() {
        return productUpdated;
    }

    public static String getPreviousProductVersion() {
        return previousProductVersion;
    }

    public static DateTime getProductUpdatedDate() {
        return productUpdatedDate;
    }

    private static void readPreviousProductVersion() {
        synchronized (LOCK) {
            try {
                File file = new File(getPreviousProductVersionFilePath());
                // Without the file, both the previous version and the update date stay null.
                if (file.exists()) {
                    // The whole file content is taken as the version string, trailing whitespace
                    // included.
                    previousProductVersion = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                    productUpdatedDate = new DateTime(file.lastModified());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String getPreviousProductVersionFilePath() {
        // Relative path, resolved against the working directory.
        return "userdata/version_previous";
    }

    private static void savePreviousProductVersion(String previousProductVersion) {
        synchronized (LOCK) {
            try {
                FileUtils.writeStringToFile(new File(getPreviousProductVersionFilePath()), previousProductVersion, StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fields are set before the file is written and outside LOCK. The date is the current time
     * here, but after a restart it comes from the file's modification time.
     */
    public static void setProductUpdated(boolean productUpdated, String previousVersion) {
        VersionService.productUpdated = productUpdated;
        VersionService.previousProductVersion = previousVersion;
        VersionService.productUpdatedDate = new DateTime();
        savePreviousProductVersion(previousVersion);
    }

    /**
     * Read the version and build information.
     */
    private static void readVersion() throws VersionServiceException {
        try {
            // The resource is UTF-8 text with one field per line, in a fixed order, and needs at
            // least 24 lines.
            URL url = Thread.currentThread().getContextClassLoader().getResource("config/version");
            if (url == null) {
                throw new Exception("the version file does not exist in the jar");
            }
            byte[] result = Utils.readFile(url.openStream());
            // Splitting on \n only leaves a \r on each field of a CRLF file, and Long.valueOf then
            // fails on strings[17] and strings[18].
            String[] strings = new String(result, StandardCharsets.UTF_8).split("\\n");
            // Too few lines give ArrayIndexOutOfBoundsException and a non-numeric strings[17] or
            // strings[18] gives NumberFormatException; both end as VersionServiceException. The
            // fourth argument joins strings[3] and strings[4] with a dot, so '7' and '2' give
            // '7.2'.
            productVersion = new ProductVersion(
                    strings[0],
                    strings[1],
                    strings[2],
                    strings[3] + "." + strings[4],
                    strings[3],
                    strings[4],
                    strings[5],
                    strings[6],
                    strings[7],
                    strings[8],
                    strings[9],
                    strings[10],
                    strings[11],
                    strings[12],
                    strings[13],
                    strings[14],
                    strings[15],
                    strings[16],
                    Long.valueOf(strings[17]),
                    Long.valueOf(strings[18]),
                    strings[19],
                    strings[20],
                    strings[21],
                    strings[22],
                    strings[23]
            );
        } catch (Exception e) {
            throw new VersionServiceException(e);
        }
    }

    public static boolean canImportConfigurationFromVersion(int buildNumber) {
        // Without a range list every build may be imported.
        if (noUpdateVersions == null) {
            return true;
        }
        // If version `buildNumber` is in any of unsafe ranges, return false
        for (BuildRange buildRange : noUpdateVersions) {
            // Both bounds are inclusive: with a range of 100 to 120, builds 100, 110 and 120 are
            // refused, while 99 and 121 pass.
            if ((buildNumber >= buildRange.getFrom()) && (buildNumber <= buildRange.getTo())) {
                return false;
            }
        }
        return true;
    }
}
