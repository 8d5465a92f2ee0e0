/*
 * Persists a Hyper-V virtual network adapter as a cached JPA entity that links it to the VM it is
 * installed in and, optionally, to a network. Parent, accessibility, condition and discovery item
 * are all read through the owning VM, so installedInVm must be set before any of those are called.
 * Setters return this so they can be chained. cloneInstance and updateItem both go through the
 * private update, which copies only MAC, name and UUID and stamps the current time.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "HypervVirtualNic")
@Table(name = "hyperv_VirtualNics")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Access(AccessType.FIELD)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant {
	/**
	 * The values are the field names of network and installedInVm, not the database column names.
	 */
	public static final String NETWORK_COLUMN = "network";
	public static final String VM_COLUMN = "installedInVm";

	/**
	 * Assigned by the database identity column, so it stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "Mac", nullable = false)
	private String mac;

	/**
	 * Required owner. getParent, isAccessible, getCondition and getDiscoveryItem all delegate
	 * here, so the last three throw a NullPointerException while it is unset.
	 */
	@ManyToOne
	@JoinColumn(name = "VirtualMachineId", nullable = false)
	private VirtualMachine installedInVm;

	/**
	 * Optional, and may stay null when the adapter has no known network.
	 */
	@ManyToOne
	@JoinColumn(name = "NetworkId", nullable = true)
	private Network network;


	/**
	 * Stored as epoch milliseconds through the custom Hibernate type. It is reset to the current
	 * time on every update rather than copied from the source item.
	 */
	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Null unless given by the setter or by cloneInstance.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;


	@Override
	public Long getId() {
		return id;
	}

	public VirtualNic setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getMac() {
		return mac;
	}

	public VirtualNic setMac(String mac) {
		this.mac = mac;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public VirtualNic setName(String name) {
		this.name = name;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public VirtualNic setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		return installedInVm;
	}

	@Override
	public boolean isAccessible() {
		return installedInVm.isAccessible();
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		return installedInVm.getCondition();
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		// The condition is always derived from the owning VM, so it cannot be set on the adapter
		// itself.
		throw new FeatureNotSupportedException();
	}


	@Override
	public String getUuid() {
		return uuid;
	}

	public VirtualNic setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public VirtualMachine getInstalledInVm() {
		return installedInVm;
	}

	public VirtualNic setInstalledInVm(VirtualMachine installedInVm) {
		this.installedInVm = installedInVm;
		return this;
	}

	@Override
	public Network getNetwork() {
		return network;
	}

	public VirtualNic setNetwork(Network network) {
		this.network = network;
		return this;
	}

	/**
	 * The MAC address doubles as the adapter identifier, so two adapters with the same MAC are not
	 * told apart by this value.
	 */
	@Override
	public String getNicIdentifier() {
		return getMac();
	}

	@Override
	public HypervDiscoveryItem getDiscoveryItem() {
		return installedInVm.getDiscoveryItem();
	}


	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public VirtualNic setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		VirtualNic virtualNic = new VirtualNic().setMasterTenantVid(masterTenantVid);
		virtualNic.update(this);
		return virtualNic;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		update((VirtualNic)newItem);
		return this;
	}

	private void update(VirtualNic virtualNic) {
		setMac(virtualNic.getMac())
			.setName(virtualNic.getName())
			.setUuid(virtualNic.getUuid())
			.setUpdated(DatetimeUtils.getCurrentDatetime());
	}
}
