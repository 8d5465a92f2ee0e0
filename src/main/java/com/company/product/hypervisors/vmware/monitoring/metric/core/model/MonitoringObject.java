/*
 * Stores a monitored source item as a row under a generated key. The row holds the required source
 * vid, an optional source id, type, position and discovery item id, and two Boolean flags. It also
 * holds lazy many-to-one links to the MonitoringContainer that holds the item and to a
 * PolicyRuleGroup. The flags are stored as nullable Booleans, while the hand-written accessors
 * below take or give primitives. Lombok supplies the other chained getters and setters.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;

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
 * A monitored virtual machine or datastore, under the container it was picked in, or added by the monitoring policy.
 */
@Entity(name = "VmwareMonitoringObject")
@Table(name = "vmware_MonitoringObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringObject implements Identifiable {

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

    @Basic
    @Column(name = "Position")
    private Integer position;

    /**
     * Kept as a nullable Boolean in the column; getMonitored is the accessor that turns null into
     * false.
     */
    @Basic
    @Column(name = "IsMonitored")
    private Boolean isMonitored;

    @Basic
    @Column(name = "IsTemplate")
    private Boolean isTemplate;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    /**
     * Both links are fetched lazily, so the related row is not loaded together with this one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SourceParentId")
    private MonitoringContainer sourceParent;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId")
    private PolicyRuleGroup policyRuleGroup;

    /**
     * A null stored flag reads as false, so a row saved without the flag counts as not monitored.
     */
    public boolean getMonitored() {
        return Boolean.TRUE.equals(isMonitored);
    }

    /**
     * Takes a primitive, so the flag it stores is never null. Returns this so the call chains like
     * the Lombok setters.
     */
    public MonitoringObject setMonitored(boolean monitored) {
        this.isMonitored = monitored;
        return this;
    }

    public MonitoringObject setTemplate(boolean template) {
        this.isTemplate = template;
        return this;
    }

    @Override
    public String getName() {
        return sourceVid;
    }
}
