/*
 * Holds AWS inventory type names, instance-family sets, and a table of per-instance-type memory,
 * vCPU and NIC limits that the static block builds once at class load. The Nitro set is derived
 * from that table filtered by NITRO_FAMILIES, so it contains only types present in the table. Both
 * published collections are unmodifiable.
 */
package com.company.product.hypervisors.aws.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AwsConstants {

	public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.AWS;

	/**
	 * These sets hold name(), which equals the value of every constant.
	 */
	public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.AWS_DISCOVERY_ITEM.getTypeName());
	/**
	 * AMIs count as VMs here, alongside EC2 instances.
	 */
	public static final Set<String> VMS = CollectionUtils.set(TYPE.AWS_EC2INSTANCE.getTypeName(), TYPE.AWS_AMI.getTypeName());
	public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.AWS_VOLUME.getTypeName());
	public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.AWS_VPC.getTypeName(), TYPE.AWS_SUBNET.getTypeName());

	/**
	 * Instance type families (the part before the dot) that run only paravirtual or only HVM
	 * images.
	 */
	public static final Set<String> PV_ONLY_INSTANCE_TYPE_PREFIXES = CollectionUtils.set("t1", "m1", "m2", "c1");
	public static final Set<String> HVM_ONLY_INSTANCE_TYPE_PREFIXES = CollectionUtils.set(
			"t2", "t3", "t3a", "t4g", "m4", "m5", "m5a", "m5n", "m6a", "m6g", "m6i", "m7g", "m7i",
			"c4", "c5", "c5a", "c5n", "c6a", "c6g", "c6i", "c7g", "c7i", "r4", "r5", "r5a", "r5n", "r6a", "r6g",
			"r6i", "r7g", "r7i", "x1", "x1e", "i3", "i3en", "i4i", "d2", "d3", "g4dn", "g5", "p3", "z1d", "h1");

	/**
	 * Per instance type: "memory" in MB, "cpu" as the vCPU count and "nic" as the most network
	 * interfaces the type takes.
	 */
	public static final Map<String, Map<String, Integer>> INSTANCE_TYPE_INFORMATION;

	/**
	 * The whole instance types, e.g. "t3.micro", built on the Nitro system; they expose EBS
	 * volumes as NVMe drives.
	 */
	public static final Set<String> NITRO_BASED_INSTANCE_TYPES;

	/**
	 * A family listed here yields Nitro types only for the sizes addFamily puts in the table. It
	 * must stay declared above the static block: static initializers run in text order, and moving
	 * it below would leave it null when the loop reads it.
	 */
	private static final Set<String> NITRO_FAMILIES = CollectionUtils.set("t3", "t3a", "t4g", "m5", "m6i", "c5", "c6i", "r5", "r6i");

	static {
		Map<String, Map<String, Integer>> info = new HashMap<>();
		// The size, memory, cpu and nic arrays are parallel by index. For example, index 3 gives
		// t2.medium with 4096 MB, 2 vCPUs and 3 NICs.
		String[] burstableSizes = {"nano", "micro", "small", "medium", "large", "xlarge", "2xlarge"};
		int[] burstableMemory = {512, 1024, 2048, 4096, 8192, 16384, 32768};
		addFamily(info, "t2", burstableSizes, burstableMemory, new int[]{1, 1, 1, 2, 2, 4, 8}, new int[]{2, 2, 3, 3, 3, 3, 3});
		for (String family : new String[]{"t3", "t3a", "t4g"}) {
			// t3, t3a and t4g share sizes and memory but differ from t2 in vCPUs and NICs. For
			// example, t3.micro has 1024 MB, 2 vCPUs and 2 NICs.
			addFamily(info, family, burstableSizes, burstableMemory, new int[]{2, 2, 2, 2, 2, 4, 8}, new int[]{2, 2, 3, 3, 3, 4, 4});
		}
		// The m, c and r families share the vCPU and NIC counts per size and differ only in
		// memory. For example, c5.2xlarge has 16384 MB, 8 vCPUs and 4 NICs.
		String[] sizes = {"large", "xlarge", "2xlarge", "4xlarge"};
		int[] cpus = {2, 4, 8, 16};
		int[] nics = {3, 4, 4, 8};
		for (String family : new String[]{"m5", "m6i"}) {
			addFamily(info, family, sizes, new int[]{8192, 16384, 32768, 65536}, cpus, nics);
		}
		for (String family : new String[]{"c5", "c6i"}) {
			addFamily(info, family, sizes, new int[]{4096, 8192, 16384, 32768}, cpus, nics);
		}
		for (String family : new String[]{"r5", "r6i"}) {
			addFamily(info, family, sizes, new int[]{16384, 32768, 65536, 131072}, cpus, nics);
		}
		// Single-size families; an instance type missing from the table, such as m1.large, has no
		// entry.
		addFamily(info, "t1", new String[]{"micro"}, new int[]{627}, new int[]{1}, new int[]{2});
		addFamily(info, "m1", new String[]{"small"}, new int[]{1740}, new int[]{1}, new int[]{2});
		addFamily(info, "m3", new String[]{"medium"}, new int[]{3840}, new int[]{1}, new int[]{2});
		addFamily(info, "c3", new String[]{"large"}, new int[]{3840}, new int[]{2}, new int[]{3});
		// The table is wrapped only after every family is added, so no later put is possible
		// through the public field.
		INSTANCE_TYPE_INFORMATION = Collections.unmodifiableMap(info);

		Set<String> nitro = new HashSet<>();
		for (String instanceType : info.keySet()) {
			// Every key comes from addFamily and contains a dot, so indexOf never returns -1. For
			// example, "m5.large" gives family "m5".
			if (NITRO_FAMILIES.contains(instanceType.substring(0, instanceType.indexOf('.')))) {
				nitro.add(instanceType);
			}
		}
		NITRO_BASED_INSTANCE_TYPES = Collections.unmodifiableSet(nitro);
	}

	/**
	 * Adds one key per size as family + "." + size. The memory, cpu and nic arrays need at least
	 * sizes.length entries, or the loop throws ArrayIndexOutOfBoundsException. A repeated key
	 * replaces the earlier entry, and each inner map is unmodifiable.
	 */
	private static void addFamily(Map<String, Map<String, Integer>> info, String family, String[] sizes, int[] memory, int[] cpu, int[] nic) {
		for (int i = 0; i < sizes.length; i++) {
			Map<String, Integer> typeInfo = new HashMap<>();
			typeInfo.put("memory", memory[i]);
			typeInfo.put("cpu", cpu[i]);
			typeInfo.put("nic", nic[i]);
			info.put(family + "." + sizes[i], Collections.unmodifiableMap(typeInfo));
		}
	}

	public enum ARCHITECTURE {
		x86_64, arm64
	}

	/**
	 * Each value equals its constant name, so toString, getValue and getTypeName agree.
	 */
	public enum TYPE implements HasTypeId {
		AWS_DISCOVERY_ITEM("AWS_DISCOVERY_ITEM"),
		AWS_REGION("AWS_REGION"),
		AWS_KEY_PAIR("AWS_KEY_PAIR"),
		AWS_AVAILABILITY_ZONE("AWS_AVAILABILITY_ZONE"),
		AWS_SECURITY_GROUP("AWS_SECURITY_GROUP"),
		AWS_EC2INSTANCE("AWS_EC2INSTANCE"),
		AWS_EC2INSTANCE_SNAPSHOT("AWS_EC2INSTANCE_SNAPSHOT"),
		AWS_VOLUME("AWS_VOLUME"),
		AWS_NETWORK_INTERFACE("AWS_NETWORK_INTERFACE"),
		AWS_SUBNET("AWS_SUBNET"),
		AWS_VPC("AWS_VPC"),
		AWS_AMI("AWS_AMI"),
		AWS_BACKUP_OBJECT_PHY("AWS_BACKUP_OBJECT_PHY"),
		AWS_TAG("AWS_TAG"),
		AWS_BUCKET("AWS_BUCKET");

		private String value;

		TYPE(String value) {
			this.value = value;
		}

		public String toString() {
			return this.value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Returns null for a null or unknown value.
		 */
		public static TYPE getByValue(String t) {
			for (TYPE val : TYPE.values()) {
				// The match is exact and case-sensitive; "aws_vpc" returns null.
				if (val.getValue().equals(t)) {
					return val;
				}
			}
			return null;
		}

		@Override
		public Long getTypeUuid() {
			// The uuid is String.hashCode of the value widened to Long, so it is the same on every
			// run but changes if the value is renamed.
			return Long.valueOf(value.hashCode());
		}

		@Override
		public String getTypeName() {
			// Returns name() rather than value; the two agree only while each value spells its
			// constant name.
			return name();
		}
	}
}
