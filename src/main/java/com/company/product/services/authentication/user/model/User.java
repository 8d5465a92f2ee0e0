/*
 * Persistent user account, held in the second-level cache, with identity, tenant, role, directory
 * group and domain links, password hash and salt, account state and two-factor settings. Two
 * boolean conditions, first login and disabled, are packed as bits into one flags column. That
 * column is separate from the state enum and from the license-disable flag. Passwords are kept
 * only as a hash of salt plus password, and updatePassword and isCorrectPassword both hash the
 * same way. Setters return this for chaining, and the class is a leaf in a hierarchy whose parent
 * is its directory group.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.Utils;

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
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "Users")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class User implements Identifiable, LicensedAware, Hierarchical, Comparable<User> {

    public enum TYPE {
        SYSTEM, ADMIN, GUEST, ACTIVE_DIRECTORY, NORMAL;
    }

    public enum STATE {
        ENABLED, DISABLED, DELETED;
    }

    /**
     * Java property names and paths for building queries on this entity by name. The dotted
     * entries reach into role and twoFaInfo.
     */
    public static final String IS_ADMINISTRATOR_FIELD = "isAdministrator";
    public static final String EMAIL_FIELD = "email";
    public static final String LOGIN_FIELD = "login";
    public static final String TYPE_FIELD = "type";
    public static final String IN_ACTIVE_DOMAIN_FIELD = "isInActiveDomain";
    public static final String STATE_FIELD = "state";
    public static final String TENANT_FIELD = "tenant";
    public static final String ROLE_FIELD = "role";
    public static final String ROLE_ID_FIELD = "role.id";
    public static final String TWO_FA_ENABLED_FIELD = "twoFaInfo.enabled";
    public static final String TWO_FA_SECRET_KEY_FIELD = "twoFaInfo.secretKey";
    public static final String GROUP_FIELD = "adGroup";
    public static final String DELETED_FIELD = "isDeleted";
    public static final String ALTERNATIVE_EMAIL_FIELD = "alternativeEmail";
    public static final String ADDED_FIELD = "added";
    public static final String AD_DOMAIN_FIELD = "adDomain";
    public static final int MAX_CHAT_BUBBLE_DISPLAYED_COUNT = 10;

    public static final Long DEFAULT_GUEST_USER_ID = 2L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Basic
    @Column(name = "FullName", nullable = false)
    private String fullName;

    @Basic
    @Column(name = "Login", nullable = false)
    private String login;

    /**
     * Holds the salted hash from createPasswordHash, stored through an encrypting column type.
     * Null means no password, and isCorrectPassword treats that as matching an empty or null
     * input.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordHash;

    /**
     * Set only by the salt constructor and read by createPasswordHash. A stored hash matches only
     * with the salt it was made with.
     */
    @Basic
    @Column(name = "PasswordSalt", nullable = false)
    private String passwordSalt;

    @Basic
    @Column(name = "IsAdministrator", nullable = false)
    private Boolean isAdministrator = false;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String description;

    @Basic
    @Column(name = "Email", nullable = true)
    private String email;

    @Basic
    @Column(name = "AlternativeEmail", nullable = true)
    private String alternativeEmail;

    @Column(name = "firstLogin")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime firstLogin;

    @Basic
    @Column(name = "ChatBubbleDisplayedCount", nullable = true)
    private Integer chatBubbleDisplayedCount;

    @Basic
    @Column(name = "IsDeleted", nullable = false)
    private Boolean isDeleted;

    @Basic
    @Column(name = "LoggedInCount", nullable = false)
    private Integer loggedInCount;

    @Basic
    @Column(name = "sid")
    private String sid;

    @Basic
    @Column(name = "IsInActiveDomain", nullable = false)
    private Boolean isInActiveDomain = false;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RoleId")
    private Role role;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADGroupId")
    private ADGroup adGroup;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Column(name = "PermissionsChanged")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime permissionsChanged;

    @Basic
    @Column(name = "IsForcedLogout")
    private Boolean isForcedLogout;

    /**
     * Defaults to false for new objects. Rows may still hold null, and the getter handles that.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = true)
    private Boolean isDisabledByUnsupportedLicense = false;

    /**
     * Cascade ALL with orphan removal: saving the user saves this record, and replacing it or
     * setting it to null removes the old row on flush. The eager fetch means it is loaded with
     * every user.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "TwoFaInfoId")
    private TwoFaInfo twoFaInfo;

    /**
     * Bit masks within flags: bit 0 marks first login and bit 1 marks disabled.
     */
    private static final long FLAG_FIRST_LOGIN = 1L;
    private static final long FLAG_DISABLED_USER = 2L;

    /**
     * Bit set read and written by isFirstLogin, setFirstLogin(boolean), isDisabled and
     * setDisabled. The no-arg constructor leaves it null, so those methods need a loaded or set
     * value first.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADDomainId")
    private ADDomain adDomain;

    /**
     * Left empty for the persistence provider. flags and passwordSalt stay null until they are
     * loaded.
     */
    public User() {
    }

    /**
     * Starts flags at 0, so a new user is neither first-login nor disabled until the setters are
     * called.
     */
    public User(String passwordSalt) {
        this.passwordSalt = passwordSalt;
        this.flags = 0L;
    }

    public String getLogin() {
        return login;
    }

    public User setLogin(String login) {
        this.login = login;
        return this;
    }

    public Boolean getAdministrator() {
        return isAdministrator;
    }

    public User setAdministrator(Boolean administrator) {
        isAdministrator = administrator;
        return this;
    }

    /**
     * The interface name is the login, and compareTo also sorts by it.
     */
    @Override
    public String getName() {
        return login;
    }

    public String getFullName() {
        return fullName;
    }

    public User setFullName(String fullname) {
        this.fullName = fullname;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public User setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public User setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public boolean hasEmail() {
        return email != null && !email.isEmpty();
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }

    public User setDeleted(Boolean deleted) {
        isDeleted = deleted;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public User setId(Long id) {
        this.id = id;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public User setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public User setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Role getRole() {
        return role;
    }

    public User setRole(Role role) {
        this.role = role;
        return this;
    }

    public ADGroup getAdGroup() {
        return adGroup;
    }

    public User setAdGroup(ADGroup adGroup) {
        this.adGroup = adGroup;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public User setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public User setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public Boolean getInActiveDomain() {
        return isInActiveDomain;
    }

    public User setInActiveDomain(Boolean inActiveDomain) {
        isInActiveDomain = inActiveDomain;
        return this;
    }

    public ADDomain getAdDomain() {
        return adDomain;
    }

    public User setAdDomain(ADDomain adDomain) {
        this.adDomain = adDomain;
        return this;
    }

    /**
     * Each type check calls equals on the enum constant, so a null type yields false instead of
     * throwing.
     */
    public boolean isSystemUser() {
        return TYPE.SYSTEM.equals(getType());
    }

    public boolean isAdminUser() {
        return TYPE.ADMIN.equals(getType());
    }

    public boolean isGuestUser() {
        return TYPE.GUEST.equals(getType());
    }

    /**
     * True for every type except SYSTEM, and false when the type is null.
     */
    @Deprecated
    public boolean isInnerUser() {
        return TYPE.NORMAL.equals(getType())
                || TYPE.ADMIN.equals(getType())
                || TYPE.GUEST.equals(getType())
                || TYPE.ACTIVE_DIRECTORY.equals(getType());
    }

    public boolean isNormalUser() {
        return TYPE.NORMAL.equals(getType());
    }

    /**
     * Example: flags 3 has both bits set, so this and isDisabled both return true. With flags 2
     * this returns false.
     */
    public Boolean isFirstLogin() {
        return (flags & FLAG_FIRST_LOGIN) == FLAG_FIRST_LOGIN;
    }

    public User setFirstLogin(boolean isFirst) {
        // Sets or clears only bit 0. With flags 3, setFirstLogin(false) computes 3 & ~1 = 2, which
        // leaves the disabled bit intact.
        flags = isFirst ? flags | FLAG_FIRST_LOGIN : flags & ~FLAG_FIRST_LOGIN;
        return this;
    }

    /**
     * Reads bit 1 of flags. This is separate from state DISABLED and from the license-disable
     * flag, and nothing here keeps them in step.
     */
    public Boolean isDisabled() {
        return (flags & FLAG_DISABLED_USER) == FLAG_DISABLED_USER;
    }

    public User setDisabled(boolean val) {
        flags = val ? flags | FLAG_DISABLED_USER : flags & ~FLAG_DISABLED_USER;
        return this;
    }

    public User updatePassword(@N String newPassword) throws Exception {
        // An empty string is treated like null, so both clear the hash and leave the user with no
        // password.
        newPassword = newPassword != null && newPassword.isEmpty() ? null : newPassword;
        // The stored value comes from createPasswordHash, so it matches later only while
        // passwordSalt stays the same.
        passwordHash = newPassword != null ? createPasswordHash(newPassword) : null;
        return this;
    }

    /**
     * Checks the input by hashing it again with this user's salt. With no stored hash, null and ""
     * are accepted and anything else is rejected. With a stored hash, null is rejected before any
     * hashing.
     */
    public boolean isCorrectPassword(String password) throws Exception {
        if (passwordHash == null) {
            return password == null || password.isEmpty();
        }
        if (password == null) {
            return false;
        }
        return passwordHash.equals(createPasswordHash(password));
    }

    public DateTime getPermissionsChanged() {
        return permissionsChanged;
    }

    public User setPermissionsChanged(DateTime permissionsChanged) {
        this.permissionsChanged = permissionsChanged;
        return this;
    }

    public Boolean getForcedLogout() {
        return isForcedLogout;
    }

    public User setForcedLogout(Boolean forceLogout) {
        isForcedLogout = forceLogout;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public User setType(TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * True once updatePassword has stored a non-empty password.
     */
    public boolean hasPassword() {
        return this.passwordHash != null;
    }

    public DateTime getFirstLogin() {
        return firstLogin;
    }

    public User setFirstLogin(DateTime firstLogin) {
        this.firstLogin = firstLogin;
        return this;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    /**
     * Puts the salt before the password before hashing. For example, salt "ab" and password "cd"
     * hash the string "abcd".
     */
    private String createPasswordHash(String password) throws Exception {
        return Utils.md5(passwordSalt + password);
    }

    public Integer getChatBubbleDisplayedCount() {
        return chatBubbleDisplayedCount;
    }

    public User setChatBubbleDisplayedCount(Integer chatBubbleDisplayedCount) {
        this.chatBubbleDisplayedCount = chatBubbleDisplayedCount;
        return this;
    }

    public Integer getLoggedInCount() {
        return loggedInCount;
    }

    /**
     * The hierarchy parent is the directory group, so a user with no group returns null.
     */
    @Override
    public ADGroup getParent() {
        return adGroup;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    /**
     * The condition is fixed at NORMAL, so changing it is not supported and always throws.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    public User setLoggedInCount(Integer loggedInCount) {
        this.loggedInCount = loggedInCount;
        return this;
    }

    /**
     * The column is nullable, so a null read from the database is reported as false.
     */
    @Override
    public Boolean getDisabledByUnsupportedLicense() {
        if (isDisabledByUnsupportedLicense == null) {
            return false;
        }
        return isDisabledByUnsupportedLicense;
    }

    public User setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    /**
     * Sets both state DELETED and isDeleted. The flags bits and all other fields are left
     * unchanged.
     */
    public User markDeleted() {
        return this
                .setState(STATE.DELETED)
                .setDeleted(true);
    }

    /**
     * Falls back to login when fullName is null, empty or only whitespace. For example, a fullName
     * of "  " gives the login.
     */
    public String getDisplayName() {
        return StringUtils.isBlank(this.fullName) ? this.login : this.fullName;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public User setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
        return this;
    }

    public User setTwoFaInfo(TwoFaInfo twoFaInfo) {
        this.twoFaInfo = twoFaInfo;
        return this;
    }

    public TwoFaInfo getTwoFaInfo() {
        return twoFaInfo;
    }

    /**
     * Orders users by login through getName. Both logins must be non-null, or String.compareTo
     * throws.
     */
    @Override
    public int compareTo(User o) {
        return getName().compareTo(o.getName());
    }

    /**
     * Shows only the login and the disabled bit, so passwords and emails are left out. It calls
     * isDisabled, which needs flags to be set.
     */
    @Override
    public String toString() {
        return "User{" +
                "login='" + login + '\'' +
                "disabled='" + isDisabled() + '\'' +
                '}';
    }
}
