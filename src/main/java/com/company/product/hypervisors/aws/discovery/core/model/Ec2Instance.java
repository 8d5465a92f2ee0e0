/*
 * Maps one EC2 instance to aws_Ec2Instances and adapts it to the product's VirtualMachine
 * contract. Raw fields such as state, platform, size and the address strings are stored as they
 * are. The overridden methods turn them into the generic view: a power state, an OS type, a
 * capacity in KB, a host address and a licensed unit. Parts of the contract with no EC2
 * counterpart return fixed values, some of them empty lists and some null. Region, zone, subnet,
 * tags, security groups, volumes and interfaces load lazily, so methods that reach them need an
 * open Hibernate session.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Persistent EC2 instance of a region, with its EBS volumes, network interfaces, tags and
 * security groups. Instances are source machines; replicas of them are kept as AMIs.
 */
@Entity
@Table(name = "aws_Ec2Instances")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Ec2Instance implements VirtualMachine, DiscoveryItemAware<AwsDiscoveryItem> {

	/**
	 * Compared ignoring case with platform in isWindowsPlatform, so any other platform value, null
	 * included, counts as Linux in getOsType.
	 */
	private static final String WINDOWS_PLATFORM = "windows";

	/**
	 * The EC2 instance state names.
	 */
	public enum STATE {
		PENDING("pending"), RUNNING("running"), SHUTTING_DOWN("shutting-down"), TERMINATED("terminated"),
		STOPPING("stopping"), STOPPED("stopped");

		private final String value;

		STATE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns null for a null or unknown state name.
		 */
		public static STATE getByValue(String value) {
			for (STATE state : values()) {
				// The match is exact and case sensitive, so "Running" gives null. A null argument
				// also gives null, because every constant's value is non-null.
				if (state.value.equals(value)) {
					return state;
				}
			}
			return null;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "NameTag")
	private String nameTag;

	@Basic
	@Column(name = "InstanceId", nullable = false)
	private String instanceId;

	@Basic
	@Column(name = "State")
	private STATE state;

	@Basic
	@Column(name = "PublicIp")
	private String publicIp;

	@Basic
	@Column(name = "PublicDns")
	private String publicDns;

	@Basic
	@Column(name = "PrivateIp")
	private String privateIp;

	@Basic
	@Column(name = "PrivateDns")
	private String privateDns;

	@Basic
	@Column(name = "InstanceType")
	private String instanceType;

	@Basic
	@Column(name = "VirtualizationType")
	private String virtualizationType;

	@Basic
	@Column(name = "Platform")
	private String platform;

	@Basic
	@Column(name = "MarketplaceId")
	private String marketplaceId;

	@Basic
	@Column(name = "KeyPairName")
	private String keyPairName;

	@Basic
	@Column(name = "CoreCount")
	private Integer coreCount;

	/**
	 * Memory in MB, from the instance type table.
	 */
	@Basic
	@Column(name = "MemorySize")
	private Integer memorySize;

	/**
	 * Sum of the volume sizes in bytes.
	 */
	@Basic
	@Column(name = "Size")
	private Long size;

	/**
	 * May be null in the database. getReplicationState reports null as UNKNOWN, while the setter
	 * stores whatever it is given.
	 */
	@Basic
	@Column(name = "ReplicationState")
	private REPLICATION_STATE replicationState;

	/**
	 * Lazy and required. isAccessible and getDiscoveryItem walk through it, so calling them on a
	 * detached instance whose region was never loaded fails with Hibernate's lazy initialization
	 * error.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "AvailabilityZoneId")
	private AvailabilityZone availabilityZone;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SubnetId")
	private Subnet subnet;

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "aws_Ec2InstanceSecurityGroups", joinColumns = @JoinColumn(name = "Ec2InstanceId"),
			inverseJoinColumns = @JoinColumn(name = "SecurityGroupId"))
	private List<SecurityGroup> securityGroups;

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "aws_Ec2InstanceTags", joinColumns = @JoinColumn(name = "Ec2InstanceId"),
			inverseJoinColumns = @JoinColumn(name = "TagId"))
	private List<Tag> tags;

	/**
	 * The inverse side of the relation, owned by the ec2Instance field of Volume. Adding a volume
	 * only to this list does not persist the link.
	 */
	@OneToMany(mappedBy = "ec2Instance", fetch = FetchType.LAZY)
	private List<Volume> volumes;

	/**
	 * Also the inverse side: the link is stored through NetworkInterface.ec2Instance.
	 */
	@OneToMany(mappedBy = "ec2Instance", fetch = FetchType.LAZY)
	private List<NetworkInterface> networkInterfaces;

	/**
	 * Loaded eagerly, but by its own select rather than a join. collectIpAddresses does not read
	 * this list; it rebuilds addresses from publicIp and privateIp instead.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@CollectionTable(name = "aws_Ec2InstanceIpAddresses", joinColumns = @JoinColumn(name = "Ec2InstanceId"))
	@Column(name = "IpAddress")
	private List<String> ipAddresses;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	/**
	 * The public and private addresses the instance has, public first, without empty ones.
	 */
	public List<String> collectIpAddresses() {
		List<String> result = new ArrayList<>();
		for (String ip : new String[]{publicIp, privateIp}) {
			if (StringUtils.isNotEmpty(ip) && !result.contains(ip)) {
				result.add(ip);
			}
		}
		return result;
	}

	/**
	 * The address to reach the instance at: its public DNS name, else its public IP, else its
	 * private IP.
	 */
	public String getHostNameOrIp() {
		if (StringUtils.isNotEmpty(publicDns)) {
			return publicDns;
		}
		// When all three are empty, this returns privateIp as it is, which may be null or an empty
		// string.
		return StringUtils.isNotEmpty(publicIp) ? publicIp : privateIp;
	}

	public boolean hasMarketplaceId() {
		return StringUtils.isNotEmpty(marketplaceId);
	}

	@Override
	public boolean isWindowsPlatform() {
		return WINDOWS_PLATFORM.equalsIgnoreCase(platform);
	}

	@Override
	public OS_TYPE getOsType() {
		return isWindowsPlatform() ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
	}

	@Override
	public VmSummaryProvider.POWER_STATE getPowerState() {
		// Only RUNNING and STOPPED map to a definite power state. PENDING, STOPPING, SHUTTING_DOWN
		// and TERMINATED fall to UNKNOWN, so isPoweredOn is false for them.
		if (state == null) {
			return VmSummaryProvider.POWER_STATE.UNKNOWN;
		}
		switch (state) {
			case RUNNING:
				return VmSummaryProvider.POWER_STATE.ON;
			case STOPPED:
				return VmSummaryProvider.POWER_STATE.OFF;
			default:
				return VmSummaryProvider.POWER_STATE.UNKNOWN;
		}
	}

	@Override
	public boolean isPoweredOn() {
		return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
	}

	@Override
	public Long getCapacityKb() {
		// Integer division: a size of 8589934592 bytes gives 8388608 KB. Any remainder below 1024
		// bytes is dropped, and a null size gives 0.
		return size == null ? 0L : size / 1024;
	}

	@Override
	public Long getAllocatedKb() {
		return (long) CommonConstants.NO_DATA;
	}

	@Override
	public Collection<String> getStorages() {
		return Collections.emptyList();
	}

	@Override
	public Collection<String> getNetworks() {
		// Reports at most one network, the subnet's name. The subnet ids held by the network
		// interfaces are not consulted.
		return subnet == null ? Collections.emptyList() : Collections.singletonList(subnet.getName());
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public VirtualHost getHost() {
		return null;
	}

	@Override
	public List<Volume> getVirtualDisks() {
		return volumes;
	}

	@Override
	public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
		// Returns null, not an empty list as getStorages and getSavepoints do, so callers must
		// check for null.
		return null;
	}

	@Override
	public List<NetworkInterface> getVirtualNics() {
		return networkInterfaces;
	}

	/**
	 * Each instance is a licensed unit of its own.
	 */
	@Override
	public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
		// Builds one identifier from the AWS type, the EC2 instance type name, this uuid, the name
		// and the vid that InventoryTypeService.toVid computes for this instance.
		return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.AWS, AwsConstants.TYPE.AWS_EC2INSTANCE.name(),
				uuid, getName(), InventoryTypeService.toVid(this)));
	}

	@Override
	public String getPluginIdentifier() {
		return instanceId;
	}

	@Override
	public REPLICATION_STATE getReplicationState() {
		return replicationState == null ? REPLICATION_STATE.UNKNOWN : replicationState;
	}

	@Override
	public void setReplicationState(final REPLICATION_STATE replicationState) {
		this.replicationState = replicationState;
	}

	@Override
	public boolean isReplica() {
		return false;
	}

	@Override
	public Boolean getCbtEnabled() {
		return false;
	}

	@Override
	public boolean supportsCbt() {
		return false;
	}

	@Override
	public List<Savepoint> getSavepoints() {
		return Collections.emptyList();
	}

	@Override
	public String getLastSavepointUuid() {
		return null;
	}

	@Override
	public Savepoint getLastSavepoint() {
		return null;
	}

	@Override
	public CommonConstants.HvType getHvType() {
		return CommonConstants.HvType.AWS;
	}

	@Override
	public Hierarchical getParent() {
		return region;
	}

	@Override
	public boolean isAccessible() {
		// True only while this instance's condition is normal and its region, and above that the
		// discovery item, are accessible. A non-normal instance returns false without touching the
		// lazy region.
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public void setCondition(final CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		// Resolves through the lazy region, which may load it.
		return region.getDiscoveryItem();
	}

	@Override
	public String toString() {
		return "Ec2Instance{name='" + name + "', instanceId='" + instanceId + "'}";
	}
}
