/*
 * Keeps every field of aws_AmiOriginalInfo as a plain nullable string, with no entity links, no
 * parent and no condition. Nothing here is updated or removed when the instance, region, key pair,
 * subnet, zone or groups it names change.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Where a replica AMI came from: the vids of the source instance, its region (luVid), key pair,
 * subnet or zone and security groups (a comma separated list), and its instance type. Failback
 * uses it to rebuild the original instance.
 */
@Entity(name = "AwsOriginalInfo")
@Table(name = "aws_AmiOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Vid")
	private String vid;

	@Basic
	@Column(name = "Name")
	private String name;

	@Basic
	@Column(name = "LuVid")
	private String luVid;

	/**
	 * A vid string, not a KeyPair link, so resolving it back to an entity is up to the caller.
	 */
	@Basic
	@Column(name = "KeyPairVid")
	private String keyPairVid;

	@Basic
	@Column(name = "SubnetVid")
	private String subnetVid;

	@Basic
	@Column(name = "AvailabilityZoneVid")
	private String availabilityZoneVid;

	@Basic
	@Column(name = "InstanceType")
	private String instanceType;

	/**
	 * The whole comma separated list must fit within 4096 characters.
	 */
	@Basic
	@Column(name = "SecurityGroupVids", length = 4096)
	private String securityGroupVids;
}
