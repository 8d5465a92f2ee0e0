/*
 * Persists a group of search rules with the flags that say how they combine, and owns its
 * PolicyRule rows through an ordered one-to-many list.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

/**
 * Rules that pick the objects of a job (or action) when it runs; with allCondition an object must match
 * every rule, else any of them.
 */
@Entity
@Table(name = "PolicyRuleGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PolicyRuleGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This is a primitive, so a new group starts with false, which is the any-rule mode.
     */
    @Basic
    @Column(name = "AllCondition", nullable = true)
    private boolean allCondition;

    /**
     * Lombok names the accessors isMonitoring() and setMonitoring(), not isIsMonitoring().
     */
    @Basic
    @Column(name = "IsMonitoring", nullable = true)
    private boolean isMonitoring;

    @Basic
    @Column(name = "HvType", nullable = true)
    private CommonConstants.HvType hvType;

    /**
     * This is the owning side of PolicyRuleGroupId. Cascade and orphan removal tie rule rows to
     * this list, so dropping a rule from the list deletes its row. Change the list in place:
     * Hibernate rejects a loaded group whose orphan-removal collection was swapped for a new list
     * through the setter. Loaded rules arrive in Position order, while newly added ones stay in
     * insertion order until reloaded.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = false)
    @OrderBy(clause = "Position ASC")
    private List<PolicyRule> policyRules = new ArrayList<>();
}
