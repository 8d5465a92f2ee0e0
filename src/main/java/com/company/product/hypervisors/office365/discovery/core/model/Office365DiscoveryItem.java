/*
 * Persists one tenant account, the root of the inventory tree that every type group, group and
 * item points to. Edits follow a baseline protocol. Callers change the live fields, and
 * areCriticalChanges compares them with the Previous copies. applyEditChanges then makes the live
 * values the new baseline, or rollbackEditChanges restores the baseline. The account's condition
 * is never stored. It is derived from its StateInfo, so descendants' accessibility ultimately
 * depends on that state.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.CollectionUtils;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Microsoft 365 tenant reached through an application registered in it: tenant and client id,
 * and a client secret or a certificate. The user name and password serve SharePoint when no
 * certificate is used. The Previous fields hold the last applied values.
 */
@Entity(name = "Office365DiscoveryItem")
@Table(name = "office365_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Office365DiscoveryItem implements DiscoveryItem {

    public enum AUTH_TYPE {
        PASSWORD, CERTIFICATE;

        public boolean isCertificate() {
            return CERTIFICATE == this;
        }
    }

    /**
     * The services stored in the collection tables below are saved by ordinal, so these constants
     * must keep their order.
     */
    public enum DISCOVERY_SERVICE {
        EXCHANGE, ONE_DRIVE, SHARE_POINT, TEAMS
    }

    /**
     * This is the Hibernate custom type applied to both secret columns and both password columns,
     * including their Previous copies.
     */
    private static final String ENCRYPTED = "com.company.product.utils.hibernate.encryption.EncryptedString";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NamePrevious")
    private String namePrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;

    @Basic
    @Column(name = "TenantIdPrevious")
    private String tenantIdPrevious;

    @Basic
    @Column(name = "ClientId", nullable = false)
    private String clientId;

    @Basic
    @Column(name = "ClientIdPrevious")
    private String clientIdPrevious;

    /**
     * Auth type is nullable. isCertificate is only safe to call once a value is set.
     */
    @Basic
    @Column(name = "AuthType")
    private AUTH_TYPE authType;

    @Basic
    @Column(name = "AuthTypePrevious")
    private AUTH_TYPE authTypePrevious;

    @Basic
    @Column(name = "ClientSecret")
    @Type(type = ENCRYPTED)
    private String clientSecret;

    @Basic
    @Column(name = "ClientSecretPrevious")
    @Type(type = ENCRYPTED)
    private String clientSecretPrevious;

    @Basic
    @Column(name = "ClientCertificateVid")
    private String clientCertificateVid;

    @Basic
    @Column(name = "ClientCertificateVidPrevious")
    private String clientCertificateVidPrevious;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    @Basic
    @Column(name = "Password")
    @Type(type = ENCRYPTED)
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = ENCRYPTED)
    private String passwordPrevious;

    /**
     * The services are loaded eagerly with a separate select, so the list is available after the
     * session closes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "office365_DiscoveryItemsServices", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "Service")
    private List<DISCOVERY_SERVICE> discoveryServices;

    /**
     * This is kept in its own table so the baseline can differ from the live list until the next
     * apply or rollback.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "office365_DiscoveryItemsServicesPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "Service")
    private List<DISCOVERY_SERVICE> discoveryServicesPrevious;

    @Basic
    @Column(name = "PermissionsAutoGranted")
    private boolean permissionsAutoGranted;

    @Basic
    @Column(name = "EnabledMfa")
    private boolean enabledMfa;

    @Basic
    @Column(name = "EnabledTeamsExportApi")
    private boolean enabledTeamsExportApi;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * This is a non-null primitive column that getPreventModification exposes.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private boolean preventModification;

    /**
     * The cascade is ALL, so saving or deleting the account saves or deletes its state info too.
     * The column is non-null, yet getState and getCondition still treat a missing state info as
     * inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * Copies every live connection field and the name into its Previous field. After this,
     * areCriticalChanges is false until something changes again. The flags, dates and state info
     * are not part of the baseline.
     */
    public Office365DiscoveryItem applyEditChanges() {
        namePrevious = name;
        tenantIdPrevious = tenantId;
        clientIdPrevious = clientId;
        authTypePrevious = authType;
        clientSecretPrevious = clientSecret;
        clientCertificateVidPrevious = clientCertificateVid;
        usernamePrevious = username;
        passwordPrevious = password;
        // The list is copied so that later edits to the live list cannot silently change the
        // baseline.
        discoveryServicesPrevious = discoveryServices == null ? null : new ArrayList<>(discoveryServices);
        return this;
    }

    /**
     * Restores the live fields from the baseline taken by the last applyEditChanges. Before the
     * first apply, the Previous fields are still null and are copied back as null.
     */
    public Office365DiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        tenantId = tenantIdPrevious;
        clientId = clientIdPrevious;
        authType = authTypePrevious;
        clientSecret = clientSecretPrevious;
        clientCertificateVid = clientCertificateVidPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        // The copy keeps the two lists independent after the rollback.
        discoveryServices = discoveryServicesPrevious == null ? null : new ArrayList<>(discoveryServicesPrevious);
        return this;
    }

    /**
     * A rename alone is not critical; any change of how the tenant is reached or what is
     * discovered in it is.
     */
    public boolean areCriticalChanges() {
        // Each field is compared with its baseline using null-safe ObjectUtils.notEqual. Setting a
        // secret where the baseline was null counts as a change, and two nulls do not. The name is
        // deliberately left out of the comparison.
        return ObjectUtils.notEqual(tenantId, tenantIdPrevious)
                || ObjectUtils.notEqual(clientId, clientIdPrevious)
                || ObjectUtils.notEqual(authType, authTypePrevious)
                || ObjectUtils.notEqual(clientSecret, clientSecretPrevious)
                || ObjectUtils.notEqual(clientCertificateVid, clientCertificateVidPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious)
                || !CollectionUtils.equals(discoveryServices, discoveryServicesPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // An account without state info reports INACCESSIBLE rather than failing.
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // The account is the top of the tree, so parent walks from items, groups and type groups
        // end here.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // This is the end point of every descendant's isAccessible chain.
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        // For example, state ERROR gives INACCESSIBLE, as does a missing state info. Any other
        // state gives NORMAL.
        return stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())
                ? CONDITION.INACCESSIBLE : CONDITION.NORMAL;
    }

    /**
     * Unlike the type group, which ignores the call, the account throws, so generic code that sets
     * conditions across the tree must skip it.
     */
    @Override
    public void setCondition(final CONDITION condition) {
        // The condition is derived from the state info.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        return "Office365DiscoveryItem{name='" + name + "', tenantId='" + tenantId + "'}";
    }
}
