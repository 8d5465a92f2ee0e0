/*
 * Persists one vCenter found behind a vCloud Director, with the account the product uses on it, as
 * a cached JPA entity. Unlike the datacenter children, it links to its discovery item directly,
 * and its tree parent is the director, not the item. Edits follow the discovery item's order:
 * change fields, test areCriticalChanges against the *Previous copies, then applyEditChanges or
 * rollbackEditChanges. The port is not stored; getShortHostName and getPort parse host on every
 * call, so a new port is an edit of host.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.hypervisors.vcloud.util.VcloudUtils;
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

import org.apache.commons.lang3.ObjectUtils;

/**
 * A vCenter registered in a vCloud Director, known by its instance uuid and by its uuid in vCloud, with the account the
 * product uses on it and the values last applied (*Previous) so that an edit can be rolled back.
 */
@Entity(name = "VcloudVirtualCenter")
@Table(name = "vcloud_VirtualCenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualCenter implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {

    /**
     * The database generates this on insert; it is null before the first flush.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "NamePrevious")
    private String namePrevious;

    /**
     * The address vCloud knows the vCenter by: a host name or a URL.
     */
    @Basic
    @Column(name = "Host")
    private String host;

    @Basic
    @Column(name = "HostPrevious")
    private String hostPrevious;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Basic
    @Column(name = "VcloudUuid")
    private String vcloudUuid;

    /**
     * Boxed, so it is null until set, and the Lombok getter hands that null on.
     */
    @Basic
    @Column(name = "Enabled")
    private Boolean enabled;

    /**
     * Stored by ordinal under the JPA default, so reordering CONDITION changes what stored rows
     * mean.
     */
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
     * Its Lombok getter satisfies DiscoveryItemAware; loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private VcloudDiscoveryItem discoveryItem;

    /**
     * Returned by getParent; loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId")
    private VcloudDirector vcloudDirector;


    /**
     * The host name alone, without the scheme, port and path a URL carries.
     */
    public String getShortHostName() {
        // Computed on each call from host; nothing of it is stored.
        return VcloudUtils.getHost(host);
    }

    /**
     * The port the URL names, else the default HTTPS port.
     */
    public Integer getPort() {
        return VcloudUtils.getPort(host);
    }

    /**
     * Port has no *Previous field because it lives inside host.
     */
    public VirtualCenter applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        usernamePrevious = username;
        passwordPrevious = password;
        return this;
    }

    public VirtualCenter rollbackEditChanges() {
        // Puts back the four values saved by the last applyEditChanges; before any apply, they are
        // all null.
        name = namePrevious;
        host = hostPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return this;
    }

    /**
     * Another address or account needs a new discovery; a new name alone does not.
     */
    public boolean areCriticalChanges() {
        // A port change is caught here through host. Example: going from a plain name to a URL
        // carrying a port counts as critical even though the name part is the same.
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious);
    }

    @Override
    public Hierarchical getParent() {
        return vcloudDirector;
    }

    @Override
    public boolean isAccessible() {
        // An unset condition counts as accessible.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }
}
