/*
 * Persists one component mapping of a failback action object: which source component, by vid and
 * identifier, goes to which target, with zone, security group, IP, disk controller and network
 * settings. Most settings come in pairs, a requested value and a Current one.
 * SiteRecoveryFailbackActionDetailsObject fills both when it creates a mapping but overwrites only
 * the requested ones when it merges. The foreign key to the owning object is written through that
 * object's componentMappings, so this entity only reads it.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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

/**
 * Mapping of one component of a failback action object to its target.
 */
@Entity
@Table(name = "SiteRecoveryFailbackActionDetailsObjectComponentMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsObjectComponentMapping implements ComponentMapping {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Read-only back-reference (insertable and updatable false); the same column is filled through
     * the owner's componentMappings join column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsObjectId", insertable = false, updatable = false)
    private SiteRecoveryFailbackActionDetailsObject siteRecoveryFailbackActionDetailsObject;

    @Basic
    @Column(name = "SourceVid", nullable = true)
    private String sourceVid;

    @Basic
    @Column(name = "SourceIdentifier", nullable = true)
    private String sourceIdentifier;

    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

    @Basic
    @Column(name = "TargetCurrentVid", nullable = true)
    private String targetCurrentVid;

    @Basic
    @Column(name = "Target", nullable = true)
    private String target;

    @Basic
    @Column(name = "TargetCurrent", nullable = true)
    private String targetCurrent;

    @Basic
    @Column(name = "Type", nullable = false)
    private ComponentMapping.MAPPING_TYPE type;

    @Basic
    @Column(name = "TypeCurrent", nullable = false)
    private ComponentMapping.MAPPING_TYPE typeCurrent;

    @Basic
    @Column(name = "AvailabilityZoneVid", nullable = true)
    private String availabilityZoneVid;

    @Basic
    @Column(name = "AvailabilityZoneCurrentVid", nullable = true)
    private String availabilityZoneCurrentVid;

    @Basic
    @Column(name = "SecurityGroupVids", nullable = true)
    private String securityGroupVids;

    @Basic
    @Column(name = "SecurityGroupCurrentVids", nullable = true)
    private String securityGroupCurrentVids;

    @Basic
    @Column(name = "PrimaryIp", nullable = true)
    private String primaryIp;

    @Basic
    @Column(name = "PrimaryIpCurrent", nullable = true)
    private String primaryIpCurrent;

    /**
     * Also stored by ordinal but nullable, so a mapping without a controller type keeps null.
     */
    @Basic
    @Column(name = "DiskControllerType", nullable = true)
    private ComponentMapping.DISK_CONTROLLER_TYPE diskControllerType;

    @Basic
    @Column(name = "TargetNetworkVid", nullable = true)
    private String targetNetworkVid;

    /**
     * Only disks and NICs carry a source identifier; any other component leaves it unchanged.
     */
    @Override
    public ComponentMapping setSourceComponent(Identifiable component) {
        // instanceof is false for null, so a null component is ignored as well. A component that
        // is both a disk and a NIC takes the disk identifier, because that check comes first.
        if (component instanceof VmVirtualDisk) {
            this.setSourceIdentifier(((VmVirtualDisk) component).getDiskIdentifier());
        } else if (component instanceof VmVirtualNic) {
            this.setSourceIdentifier(((VmVirtualNic) component).getNicIdentifier());
        }
        return this;
    }
}
