/*
 * Persists one network adapter of a savepoint as a row of SavepointNics and exposes it through the
 * hypervisor NIC interface. The one identifier column serves as both the MAC and the NIC
 * identifier, and the security groups are kept as one comma-separated string that is split on
 * reading. Parent, accessibility and condition come from the owning savepoint, whose check state
 * decides them.
 */
package com.company.product.services.savepoint.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A network adapter of the machine a savepoint was taken from. The AWS fields describe where the
 * instance's interface was placed.
 */
@Entity
@Table(name = "SavepointNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Nic implements VmVirtualNic {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required owner, loaded lazily; the savepoint's virtualNics list is mapped by this field and
     * cascades saves and removals to the NIC.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    /**
     * The MAC address where the hypervisor has one.
     */
    @Basic
    @Column(name = "Identifier", nullable = true)
    private String identifier;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "NetworkVid", nullable = true)
    private String networkVid;

    @Basic
    @Column(name = "NetworkInterfaceId", nullable = true)
    private String networkInterfaceId;

    @Basic
    @Column(name = "PrimaryIp", nullable = true)
    private String primaryIp;

    @Basic
    @Column(name = "VpcId", nullable = true)
    private String vpcId;

    @Basic
    @Column(name = "SubnetId", nullable = true)
    private String subnetId;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true)
    private String availabilityZoneId;

    /**
     * Comma-separated.
     */
    @Basic
    @Column(name = "SecurityGroupIds", nullable = true)
    private String securityGroupIds;

    /**
     * A null or blank column gives an empty list.
     */
    public List<String> getSecurityGroupIdList() {
        if (StringUtils.isBlank(securityGroupIds)) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        // Each part is trimmed and empty ones are skipped: " sg-1, ,sg-2," gives [sg-1, sg-2]; the
        // result is a fresh list, so changing it does not change the stored string.
        for (String id : Arrays.asList(securityGroupIds.split(","))) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    @Override
    public String getMac() {
        // Returns the identifier column as it is, so where no MAC was recorded this is whatever
        // identifier the NIC has, or null.
        return identifier;
    }

    @Override
    public String getNicIdentifier() {
        return identifier;
    }

    /**
     * The network is known by vid only.
     */
    @Override
    public Net getNetwork() {
        return null;
    }

    @Override
    public Hierarchical getParent() {
        return savepoint;
    }

    @Override
    public boolean isAccessible() {
        // A NIC not attached to a savepoint counts as accessible and NORMAL; once attached, it
        // follows the savepoint's check state.
        return savepoint == null || savepoint.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return savepoint == null ? CONDITION.NORMAL : savepoint.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Always throws; change the savepoint's check state instead.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Leaves out the savepoint and network fields, so printing never loads the lazy owner.
        return "Nic{id=" + id + ", identifier=" + identifier + ", name=" + name + "}";
    }
}
