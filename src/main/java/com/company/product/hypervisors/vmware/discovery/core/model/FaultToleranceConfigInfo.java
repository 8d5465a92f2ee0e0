/*
 * Persists one virtual machine's fault tolerance role and its group's instance UUIDs as a single
 * row, with the UUID list kept as one comma-joined string column. The explicit array accessors
 * convert on the way in and out. Lombok skips accessors whose names already exist, so it generates
 * no String-typed getter or setter for that field.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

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
 * The fault tolerance of a virtual machine: whether it is the primary or a secondary, and the instance UUIDs of the machines of its group.
 */
@Entity(name = "VmwareFaultToleranceInfo")
@Table(name = "vmware_FaultToleranceInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class FaultToleranceConfigInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Role")
    private ROLE role;

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Basic
    @Column(name = "InstanceUuids")
    private String instanceUuids;


    public enum ROLE {
        PRIMARY, SECONDARY
    }

    /**
     * A null role counts as not primary, just as SECONDARY does.
     */
    public boolean isPrimary() {
        return ROLE.PRIMARY == role;
    }

    /**
     * The UUIDs are stored comma-separated.
     */
    public String[] getInstanceUuids() {
        // Null and the empty string both yield an empty array, and "a,b" yields ["a","b"].
        return instanceUuids == null || instanceUuids.isEmpty() ? new String[0] : instanceUuids.split(",");
    }

    public FaultToleranceConfigInfo setInstanceUuids(String[] instanceUuids) {
        // An empty array is stored as "", which the getter reads back as an empty array; null
        // stays null.
        this.instanceUuids = instanceUuids == null ? null : String.join(",", instanceUuids);
        return this;
    }
}
