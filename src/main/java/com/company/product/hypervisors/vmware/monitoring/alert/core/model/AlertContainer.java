/*
 * Maps one row of vmware_AlertContainers to a JPA entity with field access and no second-level
 * cache, and Lombok adds getters and setters that return the entity so calls can be chained.
 * Lombok names the flag accessors getIsMonitored and setIsMonitored, so the class adds
 * getMonitored and setMonitored, which read a null flag as false and take a primitive.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An inventory container picked in an alert template; in a host template a host container is itself watched.
 */
@Entity(name = "VmwareAlertContainer")
@Table(name = "vmware_AlertContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class AlertContainer implements Identifiable {

    /**
     * IDENTITY generation leaves the id null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * A plain id of the owning template with no mapped relation, so the template row is neither
     * loaded nor checked through this field.
     */
    @Basic
    @Column(name = "AlertId", nullable = false)
    private Long alertId;

    @Basic
    @Column(name = "SourceId")
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Stored by ordinal.
     */
    @Basic
    @Column(name = "SourceType")
    private VmwareConstants.TYPE sourceType;

    @Basic
    @Column(name = "Position")
    private Integer position;

    @Basic
    @Column(name = "IsMonitored")
    private Boolean isMonitored;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    public boolean getMonitored() {
        // Boolean.TRUE.equals avoids unboxing a null flag, which would throw, so a new container
        // with no flag set reads as not monitored.
        return Boolean.TRUE.equals(isMonitored);
    }

    public AlertContainer setMonitored(boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }

    /**
     * Identifies the container by its source vid rather than by a display name.
     */
    @Override
    public String getName() {
        return sourceVid;
    }
}
