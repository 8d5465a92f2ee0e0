/*
 * JPA entity for one configured AD domain, mapped field by field to the ADDomains table and kept
 * in Hibernate's second-level cache with read-write concurrency. Besides connection settings it
 * records a lifecycle state, a connection state, added and updated timestamps and an optional
 * alert that it owns. Setters return this so an instance can be filled in one chained expression,
 * and isDisabled reads the state directly. The string constants hold the Java field names
 * domainName, state and id, matching the mapped attributes.
 */
package com.company.product.services.security.ad.addomain.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.licensing.instrumentation.LicensedAware;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity @Table(name = "ADDomains") @Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ADDomain implements Identifiable, LicensedAware {
    /**
     * Each constant equals the name of a mapped Java field below, not its column name, so renaming
     * a field means updating the constant too.
     */
    public static final String DOMAIN_FIELD = "domainName";
    public static final String STATE_FIELD = "state";
    public static final String DOMAIN_ID = "id";

    /**
     * The id is assigned by the database identity column on insert, so it stays null until the
     * entity is persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id")
    private Long id;

    /**
     * Non-null column, so state must be set before the entity is saved; isDisabled also relies on
     * it being set.
     */
    @Basic @Column(name = "State", nullable = false)
    private STATE state;

    @Basic @Column(name = "Name")
    private String name;
    @Basic @Column(name = "PreferredDC")
    private String preferredDc;

    @Basic @Column(name = "DomainName", nullable = false)
    private String domainName;
    @Basic @Column(name = "UserName", nullable = false)
    private String userName;
    /**
     * Mapped through the custom EncryptedString Hibernate type, so conversion between the field
     * and the stored column happens in that type rather than here.
     */
    @Basic @Column(name = "Password", nullable = false) @Type(type="com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;
    @Basic @Column(name = "PreferredGroups")
    private String integratedGroups;
    @Basic @Column(name = "useldaps", nullable = false)
    private boolean useLdaps;
    @Basic @Column(name = "RefreshInMinutes", nullable = false)
    private int refreshInMinutes;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Nullable, so a row may carry no connection state at all, which is distinct from NONE.
     */
    @Basic @Column(name = "ConnectionState", nullable = true)
    private CONNECTION_STATE connectionState;

    /**
     * The domain owns its alert: saves and deletes cascade to it, it loads with the domain, and
     * with orphanRemoval, replacing it or setting it to null deletes the old Alert row on flush.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public enum STATE {
        ENABLED, DELETED, DISABLED
    }

    public enum CONNECTION_STATE {
        NONE, CONNECTED, DISCONNECTED
    }

    /**
     * Defaults to false on new instances; the column is non-null, so a null passed to the setter
     * cannot be stored.
     */
    @Basic @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
    private Boolean isDisabledByUnsupportedLicense = false;

    @Override
    public Long getId() {
        return id;
    }

    public ADDomain setId(Long id) {
        this.id = id;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public ADDomain setState(STATE state) {
        this.state = state;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ADDomain setName(String name) {
        this.name = name;
        return this;
    }

    public String getPreferredDc() {
        return preferredDc;
    }

    public ADDomain setPreferredDc(String preferredDc) {
        this.preferredDc = preferredDc;
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public ADDomain setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ADDomain setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ADDomain setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getIntegratedGroups() {
        return integratedGroups;
    }

    public ADDomain setIntegratedGroups(String integratedGroups) {
        this.integratedGroups = integratedGroups;
        return this;
    }

    public boolean isUseLdaps() {
        return useLdaps;
    }

    public ADDomain setUseLdaps(boolean useLdaps) {
        this.useLdaps = useLdaps;
        return this;
    }

    public int getRefreshInMinutes() {
        return refreshInMinutes;
    }

    public ADDomain setRefreshInMinutes(int refreshInMinutes) {
        this.refreshInMinutes = refreshInMinutes;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ADDomain setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ADDomain setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public CONNECTION_STATE getConnectionState() {
        return connectionState;
    }

    public ADDomain setConnectionState(CONNECTION_STATE connectionState) {
        this.connectionState = connectionState;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public ADDomain setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * Implements LicensedAware and returns the wrapper as stored.
     */
    @Override
    public Boolean getDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    public ADDomain setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        this.isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    /**
     * True only for DISABLED; ENABLED and DELETED both give false, and a null state makes this
     * throw NullPointerException.
     */
    public boolean isDisabled() {
        return state.equals(STATE.DISABLED);
    }

    /**
     * Leaves out the password, integrated groups, LDAPS flag, timestamps, alert and license flag.
     */
    @Override
    public String toString() {
        return "ADDomain{" +
                "\nid=" + id +
                ",\n state=" + state +
                ",\n connectionState=" + connectionState +
                ",\n name='" + name + '\'' +
                ",\n preferredDc='" + preferredDc + '\'' +
                ",\n domainName='" + domainName + '\'' +
                ",\n userName='" + userName + '\'' +
                ",\n refreshInMinutes=" + refreshInMinutes +
                '}';
    }
}
