/*
 * JPA entity for the ExpertAutomationWorkflow table, holding a workflow's name, enabled flag,
 * trigger condition, description and timestamps; its actions are not fields of this entity and are
 * loaded through the service. With field access Hibernate reads and writes the fields directly, so
 * the chained setters, which return this instead of void, serve application code only. Rows are
 * kept in the second-level cache with a read-write strategy.
 */
package com.company.product.services.util.expert.automation.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity()
@Table(
        name = "ExpertAutomationWorkflow"
)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
@Accessors(chain = true)
@Getter
public class AutomationWorkflow implements Identifiable {
    /**
     * Property names as strings for use in queries; they must be kept equal to the field names
     * below if those are renamed.
     */
    public static final String TRIGGER_CONDITION_FIELD = "triggerCondition";
    public static final String ENABLED_FIELD = "enabled";

    /**
     * Identity generation means the database assigns the id on insert, so it stays null until the
     * entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    /**
     * Stored by constant name, so renaming a TRIGGER_CONDITION constant leaves existing rows that
     * hold the old name unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "TriggerCondition", nullable = false)
    private ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition;

    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "TEXT")
    private String description;

    /**
     * Mapped through the custom Hibernate type named here rather than a standard date column;
     * unlike the columns above, this one and Updated allow null.
     */
    @Column(name = "Added")
    @Type(
            type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
    )
    private DateTime added;

    @Column(name = "Updated")
    @Type(
            type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
    )
    private DateTime updated;

    public AutomationWorkflow setId(Long id) {
        this.id = id;
        return this;
    }

    public AutomationWorkflow setName(String name) {
        this.name = name;
        return this;
    }

    public AutomationWorkflow setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AutomationWorkflow setTriggerCondition(ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition) {
        this.triggerCondition = triggerCondition;
        return this;
    }

    public AutomationWorkflow setDescription(String description) {
        this.description = description;
        return this;
    }

    public AutomationWorkflow setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public AutomationWorkflow setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
