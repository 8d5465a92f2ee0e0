/*
 * Persists one source container of a failback action as a JPA entity with field access, kept in
 * Hibernate's second-level cache under a read-write strategy, with chained Lombok accessors that
 * return this. Rows refer back to their SiteRecoveryFailbackActionDetails through a read-only
 * foreign key, and SiteRecoveryFailbackActionDetailsObject rows point at a container through their
 * parentContainer. Apart from identity and position, every column holds one target setting, and
 * getName meets the SourceContainer contract with the source vid.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;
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
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Container chosen as source of a failback action, with the target settings of its objects.
 */
@Entity
@Table(name = "SiteRecoveryFailbackActionDetailsContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsContainer implements SourceContainer {

    /**
     * The database assigns the id on insert (identity strategy), so it stays null until the row is
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily and mapped with insertable and updatable false, so assigning this field never
     * changes the stored foreign key; that column is written through another mapping of the same
     * column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = true, insertable = false, updatable = false)
    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    /**
     * Position and sourceVid are non-null columns and must be set before the entity is flushed.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Stored as rows of a separate table keyed by this container's id; the order column keeps each
     * vid's list index, so the list comes back in the order it was saved.
     */
    @ElementCollection
    @CollectionTable(name = "SiteRecoveryFailbackActionDetailsContainerTargets", joinColumns = @JoinColumn(name = "SiteRecoveryFailbackActionDetailsContainerId"))
    @Column(name = "TargetVid")
    @OrderColumn(name = "TargetVid_Order")
    private List<String> targetVid;

    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    @Basic
    @Column(name = "TargetStorageVid", nullable = true)
    private String targetStorageVid;

    @Basic
    @Column(name = "TargetVmFolderVid", nullable = true)
    private String targetVmFolderVid;

    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetSubnetVid", nullable = true)
    private String targetSubnetVid;

    @Basic
    @Column(name = "TargetAvailabilityZoneVid", nullable = true)
    private String targetAvailabilityZoneVid;

    @Basic
    @Column(name = "TargetSecurityGroupVids", nullable = true)
    private String targetSecurityGroupVids;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    /**
     * Containers have no name column of their own, so the name seen through SourceContainer is the
     * source vid.
     */
    @Override
    public String getName() {
        return sourceVid;
    }
}
