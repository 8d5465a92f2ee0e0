/*
 * Maps one EC2 security group to aws_SecurityGroups, held under its Region and optionally linked
 * to a Vpc. The region supplies both the parent and the discovery item. isAccessible combines the
 * group's own condition with the region's accessibility, and the VPC link plays no part in either.
 * Lombok generates chained accessors for the fields.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * Persistent security group of a region. A group without a VPC is an EC2-Classic group.
 */
@Entity(name = "AwsSecurityGroup")
@Table(name = "aws_SecurityGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SecurityGroup implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	/**
	 * Required, like uuid and name. toString prints it beside the name instead of the uuid.
	 */
	@Basic
	@Column(name = "GroupId", nullable = false)
	private String groupId;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Description", length = 1024)
	private String description;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	/**
	 * Nullable and lazy. No method in this class reads it, so it matters only to queries and to
	 * callers that navigate to it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "VpcId")
	private Vpc vpc;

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
	public Hierarchical getParent() {
		return region;
	}

	@Override
	public boolean isAccessible() {
		// Short-circuits: a group whose condition is not normal never touches its region, so no
		// lazy load happens in that case.
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public void setCondition(final CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		// Goes through the lazy region, so it needs the region already loaded or an open session.
		return region.getDiscoveryItem();
	}

	@Override
	public String toString() {
		return "SecurityGroup{name='" + name + "', groupId='" + groupId + "'}";
	}
}
