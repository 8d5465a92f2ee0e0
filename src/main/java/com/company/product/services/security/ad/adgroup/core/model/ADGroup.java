/*
 * JPA entity for an AD group row in the ADGroups table, read and written through its fields and
 * kept in the second-level cache with read-write concurrency. Each group links lazily to its AD
 * domain, an assigned role, a tenant and an optional parent group, and that parent link is what
 * getParent exposes for the Hierarchical contract. Users point back at a group through their own
 * adGroup field, so the users list here is the inverse side. Setters return this so callers can
 * chain them, and the string constants give property paths for queries built against this entity.
 */
package com.company.product.services.security.ad.adgroup.core.model;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;

import java.util.List;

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
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entity class that represents AD Group
 */
@Entity
@Table(name = "ADGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ADGroup implements Identifiable, LicensedAware, Hierarchical {
    /**
     * Property names for path-based queries; the _ID_FIELD forms append ".id", so
     * AD_DOMAIN_ID_FIELD is "adDomain.id" and ROLE_ID_FIELD is "role.id", reaching the related
     * entity's key without loading it.
     */
    public static final String PARENT_FIELD = "parent";
    public static final String TENANT_FIELD = "tenant";
    public static final String AD_DOMAIN_FIELD = "adDomain";
    public static final String AD_DOMAIN_ID_FIELD = AD_DOMAIN_FIELD + ".id";
    public static final String SID_FIELD = "sid";
    public static final String ROLE_FIELD = "role";
    public static final String ROLE_ID_FIELD = ROLE_FIELD + ".id";
    public static final String STATE_FIELD = "state";
    /**
     * Holds the Java field name isDeleted rather than the column name IsDeleted, because
     * path-based queries address entity properties.
     */
    public static final String DELETED_FIELD = "isDeleted";


    /**
     * Assigned by the database identity column on insert, so a new instance carries null here
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "DescriptiveName", nullable = false)
    private String descriptiveName;

    /**
     * Mapped as a plain enum with no explicit type, which JPA stores by ordinal, so the order of
     * the STATE constants is part of the stored data.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Starts as FALSE so a new group satisfies the non-null column even when no caller sets it.
     */
    @Basic
    @Column(name = "IsDeleted", nullable = false)
    private Boolean isDeleted = Boolean.FALSE;

    @Basic
    @Column(name = "sid")
    private String sid;

    /**
     * Loaded lazily, so reading the domain outside an open session depends on it having been
     * fetched already; toString reads it directly.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADDomainId")
    private ADDomain adDomain;


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RoleId")
    private Role role;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    /**
     * Converted to and from the column by the custom Hibernate type named here rather than by a
     * default mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Inverse side of the User.adGroup link: the foreign key lives on the user rows, so changing
     * this list alone does not change which users belong to the group.
     */
    @OneToMany(mappedBy = "adGroup", fetch = FetchType.LAZY)
    private List<User> users;

    /**
     * Self-reference that lets groups form a tree; a null parent marks a top-level group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentId")
    private ADGroup parent;


    /**
     * Starts as FALSE so the non-null column is filled when no licensing check has set it.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
    private Boolean isDisabledByUnsupportedLicense = Boolean.FALSE;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public ADGroup() {
    }

    @Override
    public Long getId() {
        return id;
    }

    public ADGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ADGroup setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescriptiveName() {
        return descriptiveName;
    }

    public ADGroup setDescriptiveName(String descriptiveName) {
        this.descriptiveName = descriptiveName;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public ADGroup setState(STATE state) {
        this.state = state;
        return this;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }

    public ADGroup setDeleted(Boolean deleted) {
        isDeleted = deleted;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public ADGroup setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public ADDomain getAdDomain() {
        return adDomain;
    }

    public ADGroup setAdDomain(ADDomain adDomain) {
        this.adDomain = adDomain;
        return this;
    }

    public Role getRole() {
        return role;
    }

    public ADGroup setRole(Role role) {
        this.role = role;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public ADGroup setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ADGroup setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ADGroup setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public List<User> getUsers() {
        return users;
    }

    public ADGroup setUsers(List<User> users) {
        this.users = users;
        return this;
    }

    @Override
    public ADGroup getParent() {
        return parent;
    }

    public ADGroup setParent(ADGroup parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Every group reports itself accessible; there is no per-instance check.
     */
    @Override
    public boolean isAccessible() {
        return true;
    }

    /**
     * The condition is fixed at NORMAL and is not stored on the entity.
     */
    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Condition cannot be changed for a group, so any caller that sets it through the shared
        // interface gets FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    /**
     * Reports the stored licensing flag to code that handles LicensedAware objects generically.
     */
    @Override
    public Boolean getDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    public ADGroup setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    @Override
    public String toString() {
        // Builds a multi-line description that dereferences adDomain, so it needs a domain that is
        // set and loadable; a null domain throws NullPointerException.
        return "ADGroup{\n" +
                "id=" + id +
                ",\n name='" + name + '\'' +
                ",\n domainName='" + adDomain.getDomainName() + '\'' +
                ",\n state=" + state +
                ",\n sid='" + sid + '\'' +
                '}';
    }

    /**
     * Stored by ordinal, giving ENABLED 0, DISABLED 1, DELETED 2; the facade's status filter
     * compares against ENABLED's ordinal.
     */
    public enum STATE {
        ENABLED,
        DISABLED,
        DELETED
    }
}
