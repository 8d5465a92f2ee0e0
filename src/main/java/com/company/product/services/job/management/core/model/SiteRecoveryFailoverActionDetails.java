/*
 * Persists the settings of one failover action and owns its source objects and containers, an
 * optional policy rule group, and a list of excluded vids. Objects and containers are one-to-many
 * collections whose foreign key is written from this side, and they cascade: saving, merging or
 * removing these details does the same to them, and dropping one from a list deletes its row. New
 * objects are made by createNewSourceObject and joined through addSourceObject, which is how the
 * HasSourceObjects contract hands them to this entity.
 */
package com.company.product.services.job.management.core.model;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

/**
 * Details of a failover action: its objects, containers or policy rules, and the VIDs to leave out.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetails")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetails implements HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The join column is non-null and written here, which is why the back-references in the object
     * and container classes are read-only; rows load in ascending id order.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailoverActionDetailsObject> objects = new ArrayList<>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailoverActionDetailsContainer> containers = new ArrayList<>();

    /**
     * Cascaded one-to-one: the rule group is stored and removed together with these details.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    /**
     * Kept in its own table with no order column, so the saved order of excluded vids is not
     * guaranteed on reload.
     */
    @ElementCollection
    @CollectionTable(name = "SiteRecoveryFailoverActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid;

    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = true)
    private boolean powerSourceVmsOff;

    @Override
    public void addSourceObject(SourceObject sourceObject) {
        // Accepts only failover objects (otherwise ClassCastException) and only appends; position
        // and parent container stay as the caller set them.
        this.objects.add((SiteRecoveryFailoverActionDetailsObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        // The new object is not attached to these details; it is stored only once passed to
        // addSourceObject, through the cascade on objects.
        return new SiteRecoveryFailoverActionDetailsObject();
    }
}
