/*
 * Maps one network interface of an EC2 instance to aws_NetworkInterfaces and exposes it as a
 * VmVirtualNic, with the MAC address and the AWS interface id as its identity. Unlike the regional
 * entities, its parent is the owning Ec2Instance. isAccessible and getDiscoveryItem therefore walk
 * four levels: interface, instance, region and discovery item. The instance link and the
 * instance's own region link are both lazy, so these walks may load each level in turn.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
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
 * Persistent elastic network interface attached to an instance. Its VPC, subnet, zone and
 * security groups are kept as AWS ids; securityGroupIds is a comma separated list.
 */
@Entity(name = "AwsNetworkInterface")
@Table(name = "aws_NetworkInterfaces")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NetworkInterface implements VmVirtualNic, IdentifiableUuid, DiscoveryItemAware<AwsDiscoveryItem> {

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
	@Column(name = "NetworkInterfaceId", nullable = false)
	private String networkInterfaceId;

	@Basic
	@Column(name = "MacAddress")
	private String macAddress;

	/**
	 * Loaded eagerly with the interface. Its join column is InterfaceId, not the Ec2InstanceId
	 * used for the instance link.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "aws_NetworkInterfacePrivateIps", joinColumns = @JoinColumn(name = "InterfaceId"))
	@Column(name = "IpAddress")
	private List<String> privateIpAddresses;

	@Basic
	@Column(name = "VpcId")
	private String vpcId;

	@Basic
	@Column(name = "AvailabilityZoneId")
	private String availabilityZoneId;

	@Basic
	@Column(name = "SubnetId")
	private String subnetId;

	/**
	 * Capped at 1024 characters, so the whole comma separated list must fit within that length.
	 */
	@Basic
	@Column(name = "SecurityGroupIds", length = 1024)
	private String securityGroupIds;

	/**
	 * The owning side of Ec2Instance.networkInterfaces: setting this field is what stores the
	 * link, and it may not be null.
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

	@Override
	public String getMac() {
		return macAddress;
	}

	@Override
	public String getNicIdentifier() {
		return networkInterfaceId;
	}

	/**
	 * AWS has no network object of its own; the subnet id stands for it.
	 */
	@Override
	public Net getNetwork() {
		return null;
	}

	@Override
	public Hierarchical getParent() {
		return ec2Instance;
	}

	@Override
	public boolean isAccessible() {
		// Evaluated left to right, so an interface whose condition is not normal never loads its
		// instance.
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public void setCondition(final CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		// Delegates through the instance to its region, which can cost two lazy loads.
		return ec2Instance.getDiscoveryItem();
	}

	@Override
	public String toString() {
		return "NetworkInterface{name='" + name + "', networkInterfaceId='" + networkInterfaceId + "'}";
	}
}
