/*
 * Emulates a file-level recovery session backed by the local machine. open reports the host's file
 * system roots as partitions of one synthetic disk, alongside fixed fake disks and, on request,
 * fake application database files; list then browses real host directories from paths built on
 * those disk and partition ids. search and download return canned data. createOlrSession keeps one
 * item-level session per database path in a shared synchronized map, which close walks to close
 * them all.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class FlrEmulatedSession implements FlrSession {

    public static final boolean EMULATE_OPEN_FAIL = false;
    public static final boolean EMULATE_DOWNLOAD_FAIL = false;

    public static final boolean EMULATE_OPEN_LONG = false;
    public static final boolean EMULATE_LIST_LONG = false;
    public static final boolean EMULATE_LIST_BIG = false;
    public static final int EMULATE_LIST_BIG_COUNT = 5000000;

    /**
     * Holds one OLR session per database path; the map is synchronized, and createOlrSession and
     * close also lock on it so the check-then-put and the closing walk are atomic.
     */
    private final Map<String, OlrSession> fileToSession = Collections.synchronizedMap(new HashMap<>(2));
    /**
     * Matched exactly against FilenameUtils.getExtension, which keeps case, so db.MDF is rejected
     * while db.mdf is accepted.
     */
    private final Set<String> supportedAppDbExtensions = CollectionUtils.set("edb", "dit", "mdf");
    /**
     * Used only by download, to stamp the product name and version into the output.
     */
    private ProductMetadataService pms;

    public FlrEmulatedSession(ProductMetadataService pms) {
        this.pms = pms;
    }

    /**
     * Builds the disk layout fresh on every call; only disk1 depends on the host, and the other
     * disks are fixed.
     */
    public FlrOpenResult open(FlrOpenRequest request) throws GenericException {
        File[] roots = File.listRoots();

        FlrPartition[] partitions = new FlrPartition[roots.length];

        long space = 0;

        for (int i = 0; i < roots.length; i++) {
            File root = roots[i];
            // Every root is reported as NTFS whatever its real file system, and is named by its
            // path converted to Windows separators.
            partitions[i] = new FlrPartition(FilenameUtils.separatorsToWindows(root.getPath()), "NTFS", true, root.getTotalSpace());
            // disk1's size is the sum of the root sizes; roots of 100 and 50 bytes give 150.
            space += root.getTotalSpace();
        }

        FlrDisk disk1 = new FlrDisk(
                "8A9E9EF53C443685013C443685B80000",
                space,
                partitions
        );

        // A disk with size 0 and a null partition array, not an empty one.
        FlrDisk disk2 = new FlrDisk(
                "8A9E9EF53C443685013C443685B80001",
                0L,
                null
        );

        FlrDisk disk3 = new FlrDisk(
                "8A9E9EF63D5495E1013D5495F3AB0001",
                1440000L,
                new FlrPartition[]{
                        new FlrPartition("8A9E9EF63D5495E1013D5495E13F0000", "FAT12", false, 1440000L)
                }
        );

        FlrDisk disk4 = new FlrDisk(
                "8A9E9EF34140CCA3014140CCA3600000",
                null,
                FlrDisk.DISK_TYPE.LVM,
                2880000L,
                new FlrPartition[]{
                        (FlrPartition) new FlrPartition("8A9E9EF34140CCA3014140CD19390001", "FAT32", true, 1440000L).setName("Some volume on LVM"),
                        new FlrPartition("8A9E9EF34140CCA3014140CD6F920002", "ReiserFs", false, 1440000L)
                }
        );

        FlrDisk disk5 = new FlrDisk(
                "8A9E9EF34140CCA3014140D59D020006",
                null,
                FlrDisk.DISK_TYPE.LDM,
                28800000L,
                new FlrPartition[]{
                        new FlrPartition("8A9E9EF34140CCA3014140D5A3C60007", "NTFS", false, 28800000L)
                }
        );

        // Stays null when no scan is requested, so the result carries null rather than an empty
        // array.
        FlrFile[] apps = null;
        if (request.isScanForApplicationDatabases()) {
            request.getApplicationType();
            long seconds = DatetimeUtils.getCurrentDatetime().getMillis() / 1000L;

            // application databases live on the only partition of the LDM disk
            String path = "/8A9E9EF34140CCA3014140D59D020006/8A9E9EF34140CCA3014140D5A3C60007";
            FlrConstants.APP_TYPE appType = request.getApplicationType();
            // A null application type throws NullPointerException from the switch; types other
            // than the three below are rejected.
            switch (appType) {
                case EXCHANGE:
                    // 1024 * 1024 * 1024 is 2^30 and still fits in int, so promoting at the L
                    // factor avoids overflow; these sizes are 1 GiB and 1 TiB.
                    apps = new FlrFile[]{
                            new FlrFile("exchange_2007.edb", path, 1024 * 1024 * 1024L, seconds),
                            new FlrFile("exchange_2010.edb", path, 1024 * 1024 * 1024L * 1024L, seconds),
                            new FlrFile("exchange_2012.edb", path, 1024 * 1024 * 1024L * 1024L, seconds)
                    };
                    break;
                case MS_AD:
                    apps = new FlrFile[]{new FlrFile("ntds.dit", path, 1024 * 1024 * 1024L, seconds)};
                    break;
                case MS_SQL:
                    apps = new FlrFile[]{new FlrFile("db.mdf", path, 1024 * 1024 * 1024L, seconds)};
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown app type: " + appType);
            }
        }
        FlrDisk[] disks = {disk1, disk2, disk3, disk4, disk5};
        return new FlrOpenResult(
                disks,
                apps
        );
    }

    /**
     * Validates the extension before touching the cache, so unsupported paths never create
     * entries; a null path gives a null extension and the same GenericException.
     */
    public OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException {
        synchronized (fileToSession) {

            String appDbPath = request.getPath();
            String ext = FilenameUtils.getExtension(appDbPath);
            if (ext == null || ext.isEmpty() || !supportedAppDbExtensions.contains(ext)) throw new GenericException("file type is not supported");

            // A second request for the same path returns the existing session instead of opening
            // another.
            OlrSession session = fileToSession.get(appDbPath);

            if (session == null) {
                // The default is reachable only if this switch and supportedAppDbExtensions fall
                // out of step.
                switch (ext) {
                    case "edb":
                        session = new ExchangeOlrEmulatedSession(appDbPath);
                        break;
                    case "mdf":
                        session = new MsSqlOlrEmulatedSession(appDbPath);
                        break;
                    case "dit":
                        session = new MsAdOlrEmulatedSession(appDbPath);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
                fileToSession.put(appDbPath, session);
            }

            return session;
        }
    }

    public void exportToShare(FlrExportRequest request) throws GenericException {
        throw new FeatureNotSupportedException("Flr export to share is not implemented for emulation");
    }

    /**
     * Only unpaged requests are served: start and count must both be null, otherwise it throws.
     */
    public FlrListResult list(ListRequest request) throws GenericException {
        System.out.println("FLR emulator: got list request");

        if (request.getStart() == null && request.getCount() == null) {
            Date now = new Date();
            File dir = null;
            String[] files = null;
            String path = request.getPath();

            // An empty path lists the first file system root, which is / on Unix-like hosts.
            if (path == null || path.length() == 0) {
                dir = File.listRoots()[0];
                files = dir.list();
            } else {
                // Drops the empty lead segment and the disk id, then joins the rest with
                // backslashes: /D/C:\/Windows splits into "", D, C:\ and Windows, and yields
                // C:\Windows\, since C:\ already ends in one.
                String[] parts = path.split("/");
                String finalPath = "";
                for (int i = 2; i < parts.length; i++) {
                    String part = parts[i];
                    // Segments must be non-empty, because charAt on an empty one, as from a
                    // doubled slash, throws StringIndexOutOfBoundsException.
                    finalPath += part + (part.charAt(part.length() - 1) == '\\' ? "" : "\\");
                }
                dir = new File(FilenameUtils.separatorsToSystem(finalPath));
                // File.list returns null for a missing path or a non-directory, which leads to an
                // empty result rather than an error.
                files = dir.list();
            }

            List<FlrFile> list = new ArrayList<>(40);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String name = files[i];
                    File f = new File(dir, name);
                    if (f.isDirectory()) {
                        list.add(new FlrFolder(name, 0L, f.lastModified() / 1000L, null));
                    } else {
                        list.add(new FlrFile(name, f.length(), f.lastModified() / 1000L));
                    }
                }
            }
            System.out.println("FLR emulator: sent list response");
            return new FlrListResult(list.toArray(new FlrFile[0]), list.size());


        } else {
            throw new FeatureNotSupportedException("FLR pagination is not supported. Check your code.");
        }


    }

    /**
     * Returns the same three items whatever the token and path are; their times are now.getTime()
     * in milliseconds, unlike the seconds used by open and list.
     */
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        Date now = new Date();

        String token = request.getToken();
        String path = request.getPath();

        path = "/".equals(path) ? path : "/".equals(String.valueOf(path.charAt(path.length() - 1))) ? path.substring(0, path.length() - 2) : path;

        FlrFsObject[] items = new FlrFsObject[]{
                new FlrFolder("temp", "8A9E9EF53C443685013C443685B80000/C:\\", 0L, now.getTime(), null),
                new FlrFile("run.bat", "8A9E9EF53C443685013C443685B80000/C:\\/1", 10000000L, now.getTime()),
                new FlrFile("1.txt", "8A9E9EF53C443685013C443685B80000/C:\\", 10000000L, now.getTime())
        };

        return new FlrSearchResult(false, items);
    }

    /**
     * Writes the optional comment, then a product name and version stamp, then up to 100 batches
     * of 1000 writes of the 11-byte test string, flushing and pausing 300 ms after each batch; a
     * full run emits 1,100,000 filler bytes over about 30 seconds.
     */
    public void download(FlrDownloadRequest request) throws GenericException {
        request.getPaths();

        OutputStream stream = request.getStream();

        try {
            request.getListener().downloadStarted();

            if (request.getComment() != null) stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
            String comment = "Created by " + pms.getProductMetadata().getProductName() + " v"
                    + pms.getProductMetadata().getVersion();
            stream.write(comment.getBytes(StandardCharsets.UTF_8));

            for (int k = 0; k < 100; k++) {
                // The stop flag is checked before each write and again after each batch, so a stop
                // ends the filler within one write.
                for (int i = 0; i < 1000 && !request.isStop(); i++) {
                    stream.write("test string".getBytes(StandardCharsets.UTF_8));
                }

                if (request.isStop()) break;
                stream.flush();
                Utils.sleepPeacefully(300);
            }

            // The stream is closed on both the finished and the stopped path, before a stop is
            // reported as StoppedActionException, which the catch wraps in GenericException like
            // any IOException.
            stream.close();

            if (request.isStop()) throw new StoppedActionException();

        } catch (IOException | StoppedActionException e) {
            throw new GenericException(e);
        }
    }

    /**
     * Closes every cached OLR session under the map lock, then waits one second; the entries stay
     * in the map afterwards.
     */
    public void close() {
        synchronized (fileToSession) {
            for (OlrSession session : fileToSession.values()) {
                session.close();
            }
        }

        Utils.sleepPeacefully(1000);
    }

    @Override
    public void recover(SessionRecoveryRequest request) throws GenericException {
        throw new FeatureNotSupportedException("Flr recovery is not implemented for emulation");
    }
}
