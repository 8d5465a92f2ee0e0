/*
 * Stores one volume attached to an EC2 instance and presents it as that instance's virtual disk.
 * Capacity is derived from the stored whole-gigabyte size. The disk identifier is the attach
 * device. Validity looks only at the volume's own condition, while accessibility also asks the
 * owning instance. Hierarchy and the discovery item come from the instance, which must therefore
 * be set, and Lombok generates chaining accessors for the stored fields.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import org.apache.commons.lang3.StringUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Persistent EBS volume attached to an instance. It is the instance's virtual disk, known by the
 * device it is attached as, e.g. "/dev/sda1", as the savepoint disks are.
 */
@Entity(name = "AwsVolume")
@Table(name = "aws_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Volume implements VmVirtualDisk, IdentifiableUuid, DiscoveryItemAware<AwsDiscoveryItem> {

	/**
	 * 1024 × 1024 = 1,048,576 kilobytes per gigabyte. It is shared by both size conversions below.
	 */
	private static final long KB_IN_GB = 1024L * 1024L;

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
	@Column(name = "VolumeId", nullable = false)
	private String volumeId;

	/**
	 * Required, and unboxed by both size getters, so a null here would fail there with a
	 * NullPointerException.
	 */
	@Basic
	@Column(name = "SizeInGb", nullable = false)
	private Long sizeInGb;

	@Basic
	@Column(name = "Device")
	private String device;

	/**
	 * Boxed and nullable, so code that reads it must allow for null.
	 */
	@Basic
	@Column(name = "IsRoot")
	private Boolean isRoot;

	@Basic
	@Column(name = "MarketplaceId")
	private String marketplaceId;

	/**
	 * Lazy and required; parent, accessibility and discovery item are all reached through this
	 * instance.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Ec2InstanceId", nullable = false)
	private Ec2Instance ec2Instance;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	public boolean hasMarketplaceId() {
		// Null and "" both count as no id; a whitespace-only string counts as present.
		return StringUtils.isNotEmpty(marketplaceId);
	}

	public Long getSizeInByte() {
		// Multiplies in long arithmetic. Example: 8 GB gives 8 × 1,048,576 × 1024 = 8,589,934,592
		// bytes.
		return sizeInGb * KB_IN_GB * 1024L;
	}

	@Override
	public Long getCapacityInKb() {
		// The same 8 GB volume reports 8 × 1,048,576 = 8,388,608 KB.
		return sizeInGb * KB_IN_GB;
	}

	@Override
	public Long getAllocatedInKb() {
		// Used space is not tracked for volumes. The shared no-data constant is returned, widened
		// to long to fit the interface.
		return (long) CommonConstants.NO_DATA;
	}

	@Override
	public String getDiskIdentifier() {
		// Returns the attach device, which is a nullable column, so the identifier can be null.
		return device;
	}

	@Override
	public boolean isValid() {
		// Looks at the volume alone. Unlike isAccessible, it ignores the instance's state.
		return condition.isNormal();
	}

	@Override
	public Hierarchical getParent() {
		return ec2Instance;
	}

	@Override
	public boolean isAccessible() {
		// Own condition first; only a normal volume goes on to ask its instance.
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public void setCondition(final CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		return ec2Instance.getDiscoveryItem();
	}

	@Override
	public String toString() {
		return "Volume{name='" + name + "', volumeId='" + volumeId + "'}";
	}
}
