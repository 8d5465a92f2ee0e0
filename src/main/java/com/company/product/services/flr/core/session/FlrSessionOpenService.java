/*
 * Opens file-level recovery sessions through the universal plugin's repository service, supplying
 * the FLR request type and the post-open steps to the open flow inherited from the parent class.
 * After the plugin opens the backup, the result's disks and partitions become a name resolver that
 * maps mount, volume and device paths to readable disk/partition paths. The count of databases
 * found is then reported.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Opens an ItemRecovery session
 */
@Service
public class FlrSessionOpenService extends AbstractSessionOpenService<FlrSessionContext, FlrSession, FlrOpenRequest,
		FlrOpenResult> {

	@Override
	protected FlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest)
					throws GenericException, PluginServiceException {
		return getPluginRepositoryService().createSession(createSessionRequest);
	}

	@Override
	protected FlrOpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType,
			int operationTimeoutSeconds, ItemProgressListener progressListener, List<String> originalDriveUuids) {
		return new FlrOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds, progressListener,
																																						originalDriveUuids);
	}

	@Override
	protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(FlrOpenResult flrOpenResult) {
		// Seven lookup maps keyed by UUID, name or path, all filled in one pass over disks and
		// partitions and then handed to the resolver. A null or empty disk array yields a resolver
		// over empty maps.
		Map<String, String> diskNames = new HashMap<>(5);
		Map<String, String> partitionNames = new HashMap<>(5);
		Map<String, String> diskPartNameToPartUuid = new HashMap<>(5);
		Map<String, String> mountPathToDiskPartName = new HashMap<>(5);
		Map<String, String> volumePathToDiskPartName = new HashMap<>(5);
		Map<String, String> volumePathToPatchedVolumePath = new HashMap<>(5);
		Map<String, String> devicePathToDiskPartName = new HashMap<>(5);

		FlrDisk[] disks = flrOpenResult.getDisks();
		String diskName;
		if (Objects.nonNull(disks) && disks.length > 0) {
			// The comparator treats a PHY first disk as greater, which pushes physical disks after
			// LDM and LVM ones.
			Arrays.sort(disks, (first, second) -> FlrDisk.DISK_TYPE.PHY.equals(first.getType()) ? 1 : -1);
			// Per-type counters for disks with no name: index 0 for PHY and unknown types, 1 for
			// LDM, 2 for LVM. For example, two unnamed LVM disks get the lvm label with 1 and 2,
			// while the next unnamed PHY disk still gets 1.
			short[] diskCounter = {0,0,0};
			for (FlrDisk disk : disks) {
				// Assemble disk name
				if (disk.getName() != null && ! disk.getName().isEmpty()) {
					diskName = disk.getName();
				} else {
					switch (disk.getType()) {
						case LDM: diskName = Lang.get("services.flr.ldm", ++diskCounter[1] ); break;
						case LVM: diskName = Lang.get("services.flr.lvm", ++diskCounter[2] ); break;
						case PHY:
						default: diskName = Lang.get("services.flr.disk", ++diskCounter[0] ); break;
					}
				}
				diskNames.put(disk.getUuid(), diskName);

				String partName;
				FlrPartition[] partitions = disk.getPartitions();
				if (partitions != null) {
					// Partition numbering restarts at 1 for every disk, and the label is chosen by
					// the disk's type, not the partition's.
					short partitionCounter = 0;
					for (FlrPartition partition : partitions) {
						if (partition.getName() != null && !partition.getName().isEmpty()) {
							partName = partition.getName();
						} else {
							switch (disk.getType()) {
								case LDM:
									partName = Lang.get("services.flr.partition.ldm", ++partitionCounter);
									break;
								case LVM:
									partName = Lang.get("services.flr.partition.lvm", ++partitionCounter);
									break;
								case PHY:
								default:
									partName = Lang.get("services.flr.partition.phy", ++partitionCounter);
									break;
							}
						}
						partitionNames.put(partition.getUuid(), partName);

						// The key is the two names joined with no separator; for example, disk sda
						// and partition p1 give sdap1. The path values use slashes, giving
						// /sda/p1.
						diskPartNameToPartUuid.put(diskName + partName, partition.getUuid());
						mountPathToDiskPartName.put(partition.getMountPath(), "/" + diskName + "/" + partName);

						String volumePath = partition.getVolumePath();
						// Volume and device paths are optional. Only partitions that have them get
						// entries in the volume, patched-volume and device maps.
						if (volumePath != null) {
							volumePathToDiskPartName.put(volumePath, "/" + diskName + "/" + partName);
							volumePathToPatchedVolumePath.put(volumePath, partition.getPatchedVolumePath());
						}

						String devicePath = partition.getDevicePath();
						if (devicePath != null) {
							devicePathToDiskPartName.put(devicePath, "/" + diskName + "/" + partName);
						}
					}
				}
			}
		}

		return new FilesystemObjectNameResolverImpl(partitionNames, diskNames, diskPartNameToPartUuid, mountPathToDiskPartName,
						volumePathToDiskPartName, volumePathToPatchedVolumePath, devicePathToDiskPartName);
	}

	/**
	 * The found flag is the number of databases in the result, or 0 when the array is null.
	 */
	@Override
	protected int getOpenResultFoundFlag(FlrOpenResult flrOpenResult) {
		FlrFile[] databases = flrOpenResult.getDatabases();
		return Objects.isNull(databases) ? 0 : databases.length;
	}
}
