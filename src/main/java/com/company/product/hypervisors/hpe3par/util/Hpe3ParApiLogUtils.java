/*
 * Builds multi-line, human-readable text dumps of storage-array API objects for logging: the
 * accessor's URLs, system info, hosts, volumes and virtual LUNs. The public methods take a single
 * object or a list. List methods join per-element dumps, and each element dump recurses through
 * private overloads for nested parts such as descriptors, FC and iSCSI paths, port positions,
 * space figures, policies and integer arrays. Every method returns null for a null argument, and
 * null fields or nested values appear as the text "null" through string concatenation. All methods
 * are static and share no state.
 */
package com.company.product.hypervisors.hpe3par.util;

import com.company.product.utils.StringUtils;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.FCpaths;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.PortPos;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;
import com.hp.hpsd.wsapi.base.iSCSIpaths;

import java.util.List;

public class Hpe3ParApiLogUtils {

	/**
	 * Prints only the three URLs read from the accessor, each in single quotes; a null URL shows
	 * as 'null'.
	 */
	public static String getLogDump(APIAccessor accessor) {
		if (accessor == null) {
			return null;
		}

		return "APIAccessor{"
			   + "urlServer='"	+ accessor.getUrlServer() + '\''
			   + ",urlWsapi='"	+ accessor.getUrlWsapi() + '\''
			   + ",urlBase='"	+ accessor.getUrlBase() + '\''
			   + '}';
	}

	/**
	 * Fields go one per line after a comma; the node fields are rendered by the matching
	 * getLogDump overload chosen by their declared type, so an Integer array holding 0 and 1 would
	 * print as [0, 1] rather than the array's default type-and-hash text.
	 */
	public static String getLogDump(SystemInfo.Properties storageSystemInfo) {
		if (storageSystemInfo == null) {
			return null;
		}

		return "SystemInfo.Properties{"
			   + "\nid="					+ storageSystemInfo.id
			   + ",\n name='"				+ storageSystemInfo.name + '\''
			   + ",\n IPv4Addr='"			+ storageSystemInfo.IPv4Addr + '\''
			   + ",\n IPv6Addr='"			+ storageSystemInfo.IPv6Addr + '\''
			   + ",\n model='"				+ storageSystemInfo.model + '\''
			   + ",\n serialNumber='"		+ storageSystemInfo.serialNumber + '\''
			   + ",\n systemVersion='"		+ storageSystemInfo.systemVersion + '\''
			   + ",\n totalNodes="			+ storageSystemInfo.totalNodes
			   + ",\n masterNode="			+ storageSystemInfo.masterNode
			   + ",\n onlineNodes="			+ getLogDump(storageSystemInfo.onlineNodes)
			   + ",\n clusterNodes="		+ getLogDump(storageSystemInfo.clusterNodes)
			   + ",\n chunkletSizeMiB="		+ storageSystemInfo.chunkletSizeMiB
			   + ",\n totalCapacityMiB="	+ storageSystemInfo.totalCapacityMiB
			   + ",\n allocatedCapacityMiB="+ storageSystemInfo.allocatedCapacityMiB
			   + ",\n freeCapacityMiB="		+ storageSystemInfo.freeCapacityMiB
			   + ",\n failedCapacityMiB="	+ storageSystemInfo.failedCapacityMiB
			   + ",\n location='"			+ storageSystemInfo.location + '\''
			   + ",\n owner='"				+ storageSystemInfo.owner + '\''
			   + ",\n contact='"			+ storageSystemInfo.contact + '\''
			   + ",\n comment='"			+ storageSystemInfo.comment + '\''
			   + ",\n timeZone='"			+ storageSystemInfo.timeZone + '\''
			   + '}';
	}

	/**
	 * Joins element dumps with a newline-comma separator inside "{Hosts: [...]}": hosts A and B
	 * give "{Hosts: [A\n, B]}", and an empty list gives "{Hosts: []}". A null element contributes
	 * the text "null", because StringBuilder.append writes a null String that way.
	 */
	public static String getLogDump(List<Host.Properties> hosts) {
		if (hosts == null) {
			return null;
		}

		StringBuilder children = new StringBuilder();
		for (Host.Properties host : hosts) {
			// The separator goes before every element except the first, judged by whether the
			// builder already holds text.
			if (!StringUtils.isEmpty(children.toString())) {
				children.append("\n, ");
			}
			children.append(getLogDump(host));
		}
		return "{Hosts: [" + children.toString() + "]}";
	}

	/**
	 * Nested descriptors and path arrays are expanded by their own overloads, picked at compile
	 * time by each field's declared type; a null nested value prints as 'null'.
	 */
	private static String getLogDump(Host.Properties host) {
		if (host == null) {
			return null;
		}

		return "com.hp.hpsd.wsapi.base.Host.Properties{"
			   + "\nid="					+ host.id
			   + ",\n name='"				+ host.name + '\''
			   + ",\n domain='"				+ host.domain + '\''
			   + ",\n descriptors='"		+ getLogDump(host.descriptors) + '\''
			   + ",\n FCPaths='"			+ getLogDump(host.FCPaths) + '\''
			   + ",\n iSCSIPaths='"			+ getLogDump(host.iSCSIPaths) + '\''
			   + ",\n persona="				+ host.persona
			   + ",\n initiatorChapEnabled="+ host.initiatorChapEnabled
			   + ",\n initiatorChapName='"	+ host.initiatorChapName + '\''
			   + ",\n targetChapEnabled="	+ host.targetChapEnabled
			   + ",\n targetChapName='"		+ host.targetChapName + '\''
			   + '}';
	}

	/**
	 * Dumps one descriptor block of six quoted text fields for the host dump.
	 */
	private static String getLogDump(Host.Descriptors descriptor) {
		if (descriptor == null) {
			return null;
		}

		return "com.hp.hpsd.wsapi.base.Host.Descriptors{"
			   + "\nlocation='"		+ descriptor.location + '\''
			   + ",\n IPAddr='"		+ descriptor.IPAddr + '\''
			   + ",\n os='"			+ descriptor.os + '\''
			   + ",\n model='"		+ descriptor.model + '\''
			   + ",\n contact='"	+ descriptor.contact + '\''
			   + ",\n comment='"	+ descriptor.comment + '\''
			   + '}';
	}

	/**
	 * Uses the same newline-comma joining as the list methods, with brackets around the result; an
	 * empty array adds no element text between them.
	 */
	private static String getLogDump(FCpaths[] fCpaths) {
		if (fCpaths == null) {
			return null;
		}

		StringBuilder children = new StringBuilder();
		for (FCpaths fCpath : fCpaths) {
			if (!StringUtils.isEmpty(children.toString())) {
				children.append("\n, ");
			}
			children.append(getLogDump(fCpath));
		}
		return "[" + children.toString() + "}]";
	}

	/**
	 * Port position is expanded through the PortPos overload rather than printed as the object
	 * itself.
	 */
	private static String getLogDump(FCpaths fCpaths) {
		if (fCpaths == null) {
			return null;
		}

		return "com.hp.hpsd.wsapi.base.fCpaths{"
			   + "\nwwn='"				+ fCpaths.wwn + '\''
			   + ",\n portPos='"		+ getLogDump(fCpaths.portPos) + '\''
			   + ",\n firmwareVersion='"+ fCpaths.firmwareVersion + '\''
			   + ",\n vendor='"			+ fCpaths.vendor + '\''
			   + ",\n model='"			+ fCpaths.model + '\''
			   + ",\n driverVersion='"	+ fCpaths.driverVersion + '\''
			   + ",\n hostSpeed="		+ fCpaths.hostSpeed
			   + '}';
	}

	/**
	 * Three numeric location fields; this overload is shared by the FC path, iSCSI path and
	 * virtual LUN dumps.
	 */
	private static String getLogDump(PortPos portPos) {
		if (portPos == null) {
			return null;
		}
		return "com.hp.hpsd.wsapi.base.PortPos{"
			   + "\nnode="		+ portPos.node
			   + ",\n slot="	+ portPos.slot
			   + ",\n cardPort="+ portPos.cardPort
			   + '}';
	}

	/**
	 * Same joining scheme as the FC path array, applied to iSCSI paths.
	 */
	private static String getLogDump(iSCSIpaths[] iSCSIpaths) {
		if (iSCSIpaths == null) {
			return null;
		}

		StringBuilder children = new StringBuilder();
		for (iSCSIpaths iSCSIpath : iSCSIpaths) {
			if (!StringUtils.isEmpty(children.toString())) {
				children.append("\n, ");
			}
			children.append(getLogDump(iSCSIpath));
		}
		return "[" + children.toString() + "}]";
	}

	private static String getLogDump(iSCSIpaths iSCSIpath) {
		if (iSCSIpath == null) {
			return null;
		}

		return "com.hp.hpsd.wsapi.base.iSCSIpaths{"
			   + "\nname='"				+ iSCSIpath.name + '\''
			   + ",\n portPos="			+ getLogDump(iSCSIpath.portPos)
			   + ",\n IPAddr='"			+ iSCSIpath.IPAddr + '\''
			   + ",\n firmwareVersion='"+ iSCSIpath.firmwareVersion + '\''
			   + ",\n vendor='"			+ iSCSIpath.vendor + '\''
			   + ",\n model='"			+ iSCSIpath.model + '\''
			   + ",\n driverVersion='"	+ iSCSIpath.driverVersion + '\''
			   + ",\n hostSpeed="		+ iSCSIpath.hostSpeed
			   + '}';
	}

	/**
	 * Named apart from getLogDump because a List<Volume.Properties> overload would erase to the
	 * same signature as the List<Host.Properties> one and would not compile. Output takes the form
	 * "{Volumes: [A\n, B]}", and an empty list gives "{Volumes: []}".
	 */
	public static String getVolumesLogDump(List<Volume.Properties> volumes) {
		if (volumes == null) {
			return null;
		}

		StringBuilder children = new StringBuilder();
		for (Volume.Properties volume : volumes) {
			if (!StringUtils.isEmpty(children.toString())) {
				children.append("\n, ");
			}
			children.append(getLogDump(volume));
		}
		return "{Volumes: [" + children.toString() + "]}";
	}

	/**
	 * State arrays, the three space blocks and the policies are expanded by their overloads; every
	 * other field is appended directly by string concatenation, so nulls show as "null".
	 */
	private static String getLogDump(Volume.Properties volume) {
		if (volume == null) {
			return null;
		}
		return "com.hp.hpsd.wsapi.base.Volume.Properties{"
			   + "\nid="						+ volume.id + '\n'
			   + " name='"						+ volume.name + '\'' + '\n'
			   + " uuid='" + volume.uuid + '\''
			   + ",\n domain="					+ volume.domain
			   + ",\n provisioningType="		+ volume.provisioningType
			   + ",\n copyType="				+ volume.copyType
			   + ",\n copyOf='"					+ volume.copyOf + '\''
			   + ",\n baseId="					+ volume.baseId
			   + ",\n readOnly="				+ volume.readOnly
			   + ",\n state="					+ volume.state
			   + ",\n failedStates="			+ getLogDump(volume.failedStates)
			   + ",\n degradedStates="			+ getLogDump(volume.degradedStates)
			   + ",\n additionalStates="		+ getLogDump(volume.additionalStates)
			   + ",\n adminSpace="				+ getLogDump(volume.adminSpace)
			   + ",\n snapshotSpace="			+ getLogDump(volume.snapshotSpace)
			   + ",\n userSpace="				+ getLogDump(volume.userSpace)
			   + ",\n sizeMiB="					+ volume.sizeMiB
			   + ",\n parentId="				+ volume.parentId
			   + ",\n roChildId="				+ volume.roChildId
			   + ",\n physParentId="			+ volume.physParentId
			   + ",\n wwn='"					+ volume.wwn + '\''
			   + ",\n creationTimeSec="			+ volume.creationTimeSec
			   + ",\n creationTime8601='"		+ volume.creationTime8601 + '\''
			   + ",\n expirationTimeSec="		+ volume.expirationTimeSec
			   + ",\n expirationTime8601="		+ volume.expirationTime8601
			   + ",\n retentionTimeSec="		+ volume.retentionTimeSec
			   + ",\n retentionTime8601='"		+ volume.retentionTime8601 + '\''
			   + ",\n policies="				+ getLogDump(volume.policies)
			   + ",\n userCPG="					+ volume.userCPG
			   + ",\n snapCPG="					+ volume.snapCPG
			   + ",\n snapCPG="					+ volume.snapCPG
			   + ",\n comment='"				+ volume.comment + '\''
			   + ",\n usrSpcAllocWarningPct="	+ volume.usrSpcAllocWarningPct
			   + ",\n usrSpcAllocLimitPct="		+ volume.usrSpcAllocLimitPct
			   + ",\n ssSpcAllocWarningPct="	+ volume.ssSpcAllocWarningPct
			   + ",\n ssSpcAllocLimitPct="		+ volume.ssSpcAllocLimitPct
			   + '}';
	}

	/**
	 * Four MiB figures for one of the volume's admin, snapshot or user space blocks.
	 */
	private static String getLogDump(Volume.Space space) {
		if (space == null) {
			return null;
		}

		return "com.hp.hpsd.wsapi.base.Volume.Space{"
			   + "\nreservedMiB="	+ space.reservedMiB
			   + ",\n rawReservedMiB="+ space.rawReservedMiB
			   + ",\n usedMiB="		+ space.usedMiB
			   + ",\n freeMiB="		+ space.freeMiB
			   + '}';
	}

	/**
	 * Policy values are appended as they are, one per line.
	 */
	private static String getLogDump(Volume.Policies policies) {
		if (policies == null) {
			return null;
		}

		return "com.hp.hpsd.wsapi.base.Volume.Policies{"
			   + "\nstaleSS="	+ policies.staleSS
			   + ",\n oneHost="	+ policies.oneHost
			   + ",\n zeroDetect="+ policies.zeroDetect
			   + ",\n system="	+ policies.system
			   + ",\n caching="	+ policies.caching
			   + '}';
	}


	/**
	 * Distinct name for the same erasure reason as the volume list; the output form is
	 * "{VirtualLuns: [A\n, B]}".
	 */
	public static String getVirtualLunLogDump(List<VLUN.Properties> vLuns) {
		if (vLuns == null) {
			return null;
		}

		StringBuilder children = new StringBuilder();
		for (VLUN.Properties vLun : vLuns) {
			if (!StringUtils.isEmpty(children.toString())) {
				children.append("\n, ");
			}
			children.append(getLogDump(vLun));
		}
		return "{VirtualLuns: [" + children.toString() + "]}";
	}

	/**
	 * Only the port position is nested; the remaining fields are scalars or quoted text.
	 */
	private static String getLogDump(VLUN.Properties vLun) {
		if (vLun == null) {
			return null;
		}
		return "com.hp.hpsd.wsapi.base.VLUN.Properties{"
			   + "\nlun="				+ vLun.lun
			   + ",\n volumeName='"		+ vLun.volumeName + '\''
			   + ",\n hostname='"		+ vLun.hostname + '\''
			   + ",\n remoteName='"		+ vLun.remoteName + '\''
			   + ",\n portPos="			+ getLogDump(vLun.portPos)
			   + ",\n type="			+ vLun.type
			   + ",\n volumeWWN='"		+ vLun.volumeWWN + '\''
			   + ",\n multipathing="	+ vLun.multipathing
			   + ",\n failedPathPol="	+ vLun.failedPathPol
			   + ",\n failedPathInterval="+ vLun.failedPathInterval
			   + ",\n hostDeviceName='"	+ vLun.hostDeviceName + '\''
			   + ",\n active="			+ vLun.active
			   + '}';
	}

	/**
	 * Joins values with ", " and no newline inside brackets: 3, null, 5 gives "[3, null, 5]",
	 * since append(Object) writes null as "null"; an empty array gives "[]".
	 */
	private static String getLogDump(Integer[] data) {
		if (data == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		for (Integer val : data) {
			if (!StringUtils.isEmpty(result.toString())) {
				result.append(", ");
			}
			result.append(val);
		}
		return "[" + result.toString() + "]";
	}
}
