/*
 * Maps one row of vmware_AlertRules as a JPA entity with field access, no second-level cache and
 * chainable Lombok accessors. None of its four enum fields carries @Enumerated, so JPA stores each
 * by ordinal, and saved rows depend on the declaration order of METRIC and of the three nested
 * enums.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.model.Identifiable;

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
 * A condition of an alert template: a metric compared with a value in a unit, holding for a time. The template owns
 * the rule through its AlertId column.
 */
@Entity(name = "VmwareAlertRule")
@Table(name = "vmware_AlertRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class AlertRule implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The AlertId column is read-only in this mapping, so setting this reference never changes
     * which template a saved rule belongs to. The column has to be written from the template side.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AlertId", insertable = false, updatable = false)
    private AlertTemplate alert;

    /**
     * Stored by the ordinal of METRIC, so reordering that enum would change which metric existing
     * rules measure.
     */
    @Basic
    @Column(name = "CounterType", nullable = false)
    private VmwareMntConstants.METRIC counterType;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION_TYPE condition;

    @Basic
    @Column(name = "ConditionVal")
    private Double conditionVal;

    @Basic
    @Column(name = "MetricUnit")
    private METRIC_UNIT metricUnit;

    /**
     * A primitive int, so a rule built without a time holds 0 rather than null.
     */
    @Basic
    @Column(name = "ConditionTime")
    private int conditionTime;

    @Basic
    @Column(name = "ConditionTimeUnit")
    private CONDITION_TIME_UNIT conditionTimeUnit;

    @Basic
    @Column(name = "Active")
    private Boolean active;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * How the collected value is compared: numbers with IS, ABOVE and LESS_THAN, states with IS and IS_NOT. Persisted
     * by ordinal, so append only.
     */
    public enum CONDITION_TYPE {
        IS, IS_NOT, ABOVE, LESS_THAN
    }

    /**
     * The unit of the compared value, or the state compared with. Persisted by ordinal, so append only.
     */
    public enum METRIC_UNIT {
        PERCENT, MS, KBS, MBS, KB, MB, GB, TB, HOUR, NUMBER, ACCESSIBLE, INACCESSIBLE, CONNECTED, DISCONNECTED, NOT_RESPONDING
    }

    /**
     * The unit of the time the condition must hold. Persisted by ordinal, so append only.
     */
    public enum CONDITION_TIME_UNIT {
        HOUR, MINUTE, SECOND, MILLISECOND
    }

    /**
     * Uses the metric's enum name, or null while no metric is set.
     */
    @Override
    public String getName() {
        return counterType == null ? null : counterType.name();
    }
}
