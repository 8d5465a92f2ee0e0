/*
 * Emulates a virtual-mount session for item restore. open describes the host's own file-system
 * roots as partitions of one disk and returns three fixed files after a pause. prepare and mount
 * each build a fresh, random one-disk result around a single .edb file. list and search ignore
 * their requests and return fixed folders and one fixed file, while close and setDestination do
 * nothing.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.UUID;

public class VirtualMountEmulatedSession implements VirtualMountSession {

    private ProductMetadataService pms;

    public VirtualMountEmulatedSession(ProductMetadataService pms) {
        this.pms = pms;
    }

    /**
     * Builds one disk of 1,000,000,000 bytes holding one NTFS partition of 100,000,000 bytes,
     * which contains a single file with a random name, size and path, stamped in epoch seconds.
     * The same file object appears both in the partition and in the top-level file list.
     */
    private VirtualMountOpenResult createOpenResult() {
        VirtualMountFile file = new VirtualMountFile(
                UUID.randomUUID().toString() + ".edb",
                new Random().nextLong(),
                UUID.randomUUID().toString(),
                System.currentTimeMillis() / 1000L);

        VirtualMountDisk disk = new VirtualMountDisk(
                UUID.randomUUID().toString(),
                1000000000L,
                new VirtualMountPartition[] {
                        new VirtualMountPartition(
                                UUID.randomUUID().toString(),
                                "NTFS",
                                true,
                                100000000L,
                                new VirtualMountFile[] {
                                        file
                                })
                });

        return new VirtualMountOpenResult(new VirtualMountDisk[] {disk}, new VirtualMountFile[] {file});
    }

    @Override
    public VirtualMountOpenResult open(VirtualMountOpenRequest request)
            throws GenericException {

        // Partitions mirror the host's real file system roots: drive letters on Windows, a single
        // "/" elsewhere, each mounted on the destination at that root. All are labelled NTFS
        // regardless.
        File[] driveLetters = File.listRoots();
        VirtualMountPartition[] partitions = null;
        long sizeInBytes = 0L;

        partitions = new VirtualMountPartition[driveLetters.length];
        for (int i = 0; i < driveLetters.length; i++) {
            File letter = driveLetters[i];
            // nameUUIDFromBytes derives the ID from the root's path, so the same root gets the
            // same partition ID on every open, unlike the random IDs of createOpenResult.
            partitions[i] = new VirtualMountPartition(
                    UUID.nameUUIDFromBytes(letter.getPath().getBytes(StandardCharsets.UTF_8)).toString(),
                    "NTFS",
                    true,
                    letter.getTotalSpace(),
                    "", letter.getPath(), letter.getPath(), "");
            sizeInBytes += letter.getTotalSpace();
        }

        // One disk with a fixed ID and size 0 holds every partition.
        VirtualMountDisk[] disks = new VirtualMountDisk[] {
                new VirtualMountDisk("8A9E9EF53C443685013C443685B80001", 0, partitions)
        };

        // Seconds since the epoch, matching createOpenResult. The files lie on the first partition
        // of the disk.
        long seconds = DatetimeUtils.getCurrentDatetime().getMillis() / 1000L;
        // At least one root is needed here, because partitions[0] is read.
        String path = "/" + disks[0].getUuid() + "/" + partitions[0].getUuid();

        // Each file is given 0x40000000 bytes (1,073,741,824); the first one has a very long name.
        VirtualMountFile[] virtualFiles = new VirtualMountFile[] {
                new VirtualMountFile("this is a very long line you must handle otherwise the UI will break immediately 2C90509E61902D8B0161902D8B150000 2C90509E61902D8B0161902D97EA0001", 0x40000000L, path, seconds),
                new VirtualMountFile("Windows", 0x40000000L, path, seconds),
                new VirtualMountFile("1.dit", 0x40000000L, path, seconds)
        };

        // Called just before returning; prepare and mount make no such call.
        Utils.sleepPeacefully(1000L);

        return new VirtualMountOpenResult(disks, virtualFiles);
    }

    @Override
    public VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException {
        // Each call builds a new random result, so a prepare result and a later mount result do
        // not share IDs.
        return createOpenResult();
    }

    @Override
    public VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException {
        return createOpenResult();
    }

    @Override
    public VirtualMountListResult list(ListRequest request) throws GenericException {
        String path = "/8A9E9EF34140CCA3014140D59D020006/8A9E9EF34140CCA3014140D5A3C60007";
        long seconds = DatetimeUtils.getCurrentDatetime().getMillis() / 1000L;

        // Every listing, at any path, returns these three folders stamped with the current time.
        VirtualMountFsObject[] files = new VirtualMountFsObject[] {
                new VirtualMountFolder("some other line", 0x40000000L, seconds, null),
                new VirtualMountFolder("windows", 0x40000000L, seconds, null),
                new VirtualMountFolder("NJM-6106", 0x40000000L, seconds, null),
        };

        VirtualMountListResult result = new VirtualMountListResult(files, files.length);
        return result;
    }

    @Override
    public VirtualMountSearchResult search(VirtualMountSearchRequest request) throws GenericException {
        String path = "/8A9E9EF34140CCA3014140D59D020006/8A9E9EF34140CCA3014140D5A3C60007";
        long seconds = DatetimeUtils.getCurrentDatetime().getMillis() / 1000L;

        // Any search returns this one file, with hasMore false.
        VirtualMountFile[] files = new VirtualMountFile[] {
                new VirtualMountFile("testdb.mdf", 0x40000000L, path, seconds)
        };

        VirtualMountSearchResult result = new VirtualMountSearchResult(false, files);
        return result;
    }

    @Override
    public void close() {
        // NOP
    }

    @Override
    public void setDestination(TransporterHostInfo destination) {
        // NOP
    }
}
