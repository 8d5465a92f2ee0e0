/*
 * Persistent record of a vCloud Director organization, stored in vcloud_Organizations. It sits
 * under a VcloudDirector in the hierarchy. Unlike datastores and hosts, it keeps its own link to
 * the discovery item. Its accessibility follows its own condition, with null treated as normal.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * An organization of a vCloud Director, known by the uuid in its vCloud link.
 */
@Entity(name = "VcloudOrganization")
@Table(name = "vcloud_Organizations")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Organization implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "DisplayName")
    private String displayName;

    /**
     * The identifier the organization is matched by, kept apart from the generated id.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * Enabled and read-only flags are nullable Booleans, so a missing value stays null rather than
     * false.
     */
    @Basic
    @Column(name = "IsEnabled")
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsReadOnly")
    private Boolean isReadOnly;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Kept as its own column, so reading the discovery item does not need the director to be
     * loaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId")
    private VcloudDirector vcloudDirector;


    @Override
    public Hierarchical getParent() {
        // The director is the parent in the hierarchy, not the discovery item.
        return vcloudDirector;
    }

    @Override
    public boolean isAccessible() {
        // A null or normal condition means accessible; any other value means not.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
