/*
 * Maps a picked inventory container to its table, keyed to a discovery item and ordered by
 * position. The DAO lists the vids of a discovery item's monitored containers from these rows.
 * Hand-written monitored accessors wrap the nullable isMonitored column as a plain boolean.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.services.core.model.Identifiable;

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
 * An inventory container (vCenter, datacenter, cluster, host, folder...) picked for monitoring; only a host is itself
 * monitored, the others only group monitored objects.
 */
@Entity(name = "VmwareMonitoringContainer")
@Table(name = "vmware_MonitoringContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringContainer implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType")
    private String sourceType;

    /**
     * Sets the order in which the DAO returns container vids.
     */
    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Nullable wrapper; the DAO selects only rows where it is true.
     */
    @Basic
    @Column(name = "IsMonitored")
    private Boolean isMonitored;

    @Basic
    @Column(name = "ExcludeChildren")
    private Boolean excludeChildren;

    /**
     * The DAO filters containers by this id when listing vids.
     */
    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    public boolean getMonitored() {
        // Treats null as not monitored, so the result is never null.
        return Boolean.TRUE.equals(isMonitored);
    }

    public MonitoringContainer setMonitored(boolean monitored) {
        // Always stores a non-null value and returns this for chaining, like the Lombok setters.
        this.isMonitored = monitored;
        return this;
    }

    @Override
    public String getName() {
        // The vid serves as the name required by Identifiable.
        return sourceVid;
    }
}
