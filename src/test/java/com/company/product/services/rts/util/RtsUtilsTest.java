/*
 * Checks RtsUtils path conversion with a resolver that knows one disk and three partitions.
 * Display names such as "/Disk 1/Partition 1" resolve to disk and partition uuids for the mounted
 * session. When the last flag is true, they resolve instead to a Windows path under the
 * partition's server mount path. A disk path expands to the mount paths of its mounted partitions,
 * and getItemType classifies a path by its depth.
 */
package com.company.product.services.rts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * How the paths the user sees map to the paths of a mounted session and of the recovery server.
 */
public class RtsUtilsTest {

    private FilesystemObjectNameResolverImpl resolver;

    @Before
    public void setUp() {
        resolver = new FilesystemObjectNameResolverImpl();
        // The first drive path of each partition, "E:\\" or "F:\\", is the one the server-side
        // conversions below produce.
        VirtualMountPartition system = new VirtualMountPartition("p1", "NTFS", true, 10L, "System", "E:\\", "C:\\", null);
        VirtualMountPartition data = new VirtualMountPartition("p2", "NTFS", true, 10L, "Data", "F:\\", "D:\\", null);
        // This partition is not mounted and has no paths, so no server path can be built for it.
        VirtualMountPartition unmounted = new VirtualMountPartition("p3", "swap", false, 10L, null, null, null, null);
        VirtualMountDisk disk = new VirtualMountDisk("d1", 30L, new VirtualMountPartition[]{system, data, unmounted});
        // Each call binds the display names of the disk and one partition to their uuids; the disk
        // is registered once with each of its partitions.
        resolver.addDevice(disk, "Disk 1", system, "Partition 1");
        resolver.addDevice(disk, "Disk 1", data, "Partition 2");
        resolver.addDevice(disk, "Disk 1", unmounted, "Partition 3");
    }

    @Test
    public void namesBecomeTheUuidsOfTheSessionAndUuidsStay() {
        // Only the disk and partition segments are translated; the rest of the path is kept as it
        // is.
        assertEquals("/d1/p1/Windows/NTDS", RtsUtils.convertPath("/Disk 1/Partition 1/Windows/NTDS", resolver, false));
        assertEquals("/d1/p2", RtsUtils.convertPath("/d1/p2", resolver, false));
        assertEquals("/d1", RtsUtils.convertPath("/Disk 1", resolver, false));
        // Without a resolver, the path is returned unchanged.
        assertEquals("/Disk 1/Partition 1/a", RtsUtils.convertPath("/Disk 1/Partition 1/a", null, false));
    }

    @Test
    public void onTheServerAPathLiesBelowTheMountPathOfItsPartition() {
        // The remaining segments are appended to "E:\\", joined by backslashes.
        assertEquals("E:\\Windows\\NTDS\\ntds.dit", RtsUtils.convertPath("/Disk 1/Partition 1/Windows/NTDS/ntds.dit", resolver, true));
        assertEquals("F:\\", RtsUtils.convertPath("/d1/p2", resolver, true));
        // The result is null both for a partition that is not mounted and for a bare disk, which
        // has no single mount path.
        assertNull(RtsUtils.convertPath("/Disk 1/Partition 3/x", resolver, true));
        assertNull(RtsUtils.convertPath("/Disk 1", resolver, true));
    }

    @Test
    public void aDiskStandsForItsMountedPartitions() {
        AgentSessionContext context = new AgentSessionContext("agent")
                .setVirtualMountSessionContext(new VirtualMountSessionContext("mount").setResolver(resolver));

        // Partition 3 is left out because it is not mounted, and the order follows registration.
        assertEquals(Arrays.asList("E:\\", "F:\\"), RtsUtils.convertDisk(context, "/Disk 1"));
        assertEquals(RtsUtils.ITEM_TYPE.DISK, RtsUtils.getItemType("/Disk 1"));
        // A trailing slash still counts as the partition itself.
        assertEquals(RtsUtils.ITEM_TYPE.PARTITION, RtsUtils.getItemType("/Disk 1/Partition 2/"));
        assertEquals(RtsUtils.ITEM_TYPE.FILE, RtsUtils.getItemType("/Disk 1/Partition 2/a.txt"));
    }
}
