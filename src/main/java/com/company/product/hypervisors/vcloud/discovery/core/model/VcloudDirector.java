/*
 * Persistent record of the vCloud Director behind a discovery item, stored in vcloud_Directors. It
 * keeps no condition of its own. Both accessibility and condition are read from the discovery
 * item, which is also its parent. When no item is linked, the director counts as accessible and
 * NORMAL.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
 * The vCloud Director of a discovery item, with the API version it answered with.
 */
@Entity(name = "VcloudDirector")
@Table(name = "vcloud_Directors")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDirector implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * The API version is stored as given, as a string.
     */
    @Basic
    @Column(name = "ApiVersion")
    private String apiVersion;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The discovery item is the director's parent and the source of its accessibility and
     * condition.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private VcloudDiscoveryItem discoveryItem;


    @Override
    public Hierarchical getParent() {
        // The discovery item is the top of the vCloud hierarchy here, so organizations reach it
        // through this parent.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A missing discovery item counts as accessible; otherwise the item decides.
        return discoveryItem == null || discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        // A missing discovery item gives NORMAL, matching isAccessible.
        return discoveryItem == null ? CONDITION.NORMAL : discoveryItem.getCondition();
    }

    /**
     * Any value passed in is dropped, so getCondition keeps reporting the discovery item's
     * condition.
     */
    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the discovery item.
    }
}
