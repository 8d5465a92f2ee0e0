/*
 * JPA entity for a row of the Roles table: a named permission list with administrator and built-in
 * flags, a tenant scope and added and updated timestamps. Field access makes Hibernate read and
 * write the fields directly, and rows are kept in the second-level cache in read-write mode. Every
 * setter returns this, so ManageRoleOperation can build or edit a role in one chained expression.
 * The tenant scope is the pair tenantType plus the optional tenant reference.
 */
package com.company.product.services.security.role.core.model;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Arrays;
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
 * JPA entity Role class representative for table Roles in database.
 */
@Entity
@Table(name = "Roles")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Role implements Identifiable, LicensedAware {

	/**
	 * Each string equals the name of a field below, so renaming one of those fields means changing
	 * its constant as well.
	 */
	public static final String TENANT_TYPE_FIELD = "tenantType";
	public static final String TYPE_FIELD = "type";
	public static final String TENANT_FIELD = "tenant";
	public static final String IS_ADMINISTRATOR_FIELD = "isAdministrator";
	public static final String IS_BUILTIN_FIELD = "isBuiltin";

	/**
	 * Fixed role ids. GUEST_EXTENDED_ROLE is private but is still exposed through both protected
	 * lists.
	 */
	public static final Long VIEW_ONLY_ROLE = 2L;
	private static final Long GUEST_EXTENDED_ROLE = 3L;
	public static final Long SELF_SERVICE_ADMIN_ROLE_ID = 6L;
	public static final Long SELF_SERVICE_USER_ROLE_ID = 7L;
	public static final Long BACKUP_OPERATOR_ROLE = 4L;
	public static final Long RECOVERY_OPERATOR_ROLE = 5L;
	public static final Long REMOTE_TENANT_ROLE = 8L;
	/**
	 * Both are raw, fixed-size lists from Arrays.asList. The MT list holds ids 2 and 3 from the ST
	 * list plus the self-service ids 6 and 7. Ids 4, 5 and 8 are in neither list.
	 */
	public static final List PROTECTED_ROLES_MT_MODES = Arrays.asList(VIEW_ONLY_ROLE, GUEST_EXTENDED_ROLE, SELF_SERVICE_ADMIN_ROLE_ID, SELF_SERVICE_USER_ROLE_ID);
	public static final List PROTECTED_ROLES_ST_MODES = Arrays.asList(VIEW_ONLY_ROLE, GUEST_EXTENDED_ROLE);


    /**
     * ManageRoleOperation uses ALL when no tenant UUID is given and MASTER when the master flag is
     * set; NORMAL is the only value it pairs with a tenant reference.
     */
    public enum TENANT_TYPE {
		NORMAL,
		MASTER,
		ALL
    }

	/**
	 * Generated by the database identity column, so it stays null until the role is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Description")
	private String description;

	/**
	 * Non-nullable column read through a boxed Boolean; updateRole unboxes it directly in its
	 * administrator check.
	 */
	@Basic
	@Column(name = "IsAdministrator", nullable = false)
	private Boolean isAdministrator;

	@Basic
	@Column(name = "IsBuiltin")
	private Boolean isBuiltin;

	/**
	 * Lazily loaded; ManageRoleOperation leaves it null for ALL and MASTER scopes.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TenantId")
	private Tenant tenant;

	@Basic
	@Column(name = "TenantType", nullable = false)
	private TENANT_TYPE tenantType;

	/**
	 * Also stored by ordinal. ManageRoleOperation sets only NORMAL, for both created and cloned
	 * roles.
	 */
	public enum TYPE {
	    NORMAL,
        REMOTE_TENANT
	}

	@Basic
	@Column(name = "type", nullable = false)
	private TYPE type;

	/**
	 * The whole list goes into the single Permissions column through a custom Hibernate type, not
	 * into a join table.
	 */
	@Column(name = "Permissions")
	@Type(type = "com.company.product.utils.hibernate.list.string.StringList")
	private List<String> permissions;

	/**
	 * Set together with updated when a role is created or cloned; updateRole refreshes only
	 * updated.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Inverse side mapped by User.role: changing this list alone is not written to the database.
	 * Ownership changes only when role is set on each User, as the reassignment code does.
	 */
	@OneToMany(mappedBy = "role", fetch = FetchType.LAZY)
	private List<User> users;

	/**
	 * License compatibility flag
	 */
	@Basic
	@Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
	private Boolean isDisabledByUnsupportedLicense = false;

    @Override
	public Long getId() {
		return id;
	}

	public Role setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public Role setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Role setDescription(String description) {
		this.description = description;
		return this;
	}

	public Boolean getAdministrator() {
		return isAdministrator;
	}

	public Role setAdministrator(Boolean administrator) {
		isAdministrator = administrator;
		return this;
	}

	public Boolean getBuiltin() {
		return isBuiltin;
	}

	public Role setBuiltin(Boolean builtin) {
		isBuiltin = builtin;
		return this;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public Role setTenant(Tenant tenant) {
		this.tenant = tenant;
		return this;
	}

	public TENANT_TYPE getTenantType() {
		return tenantType;
	}

	public Role setTenantType(TENANT_TYPE tenantType) {
		this.tenantType = tenantType;
		return this;
	}

    public TYPE getType() {
        return type;
    }

    public Role setType(TYPE type) {
        this.type = type;
        return this;
    }

	/**
	 * Returns the held list itself; updateRole replaces it with a new list rather than editing it.
	 */
	public List<String> getPermissions() {
		return permissions;
	}

	public Role setPermissions(List<String> permissions) {
		this.permissions = permissions;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public Role setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public Role setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	public List<User> getUsers() {
		return users;
	}

	public Role setUsers(List<User> users) {
		this.users = users;
		return this;
	}

	public Role setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
		isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
		return this;
	}

	@Override
	public Boolean getDisabledByUnsupportedLicense() {
		return isDisabledByUnsupportedLicense;
	}

	/**
	 * Prints only id and name, so logging a role does not initialize the lazy tenant or users.
	 */
	@Override
	public String toString() {
		return "Role{\n" +
				"id=" + id +
				",\n name='" + name + '\'' +
				'}';
	}

}
