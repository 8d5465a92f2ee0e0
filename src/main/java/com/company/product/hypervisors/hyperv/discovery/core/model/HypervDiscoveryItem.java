/*
 * Persists one discovery item in hyperv_DiscoveryItems, holding its connection settings together
 * with a baseline copy of the editable ones. An edit writes the current fields and
 * areCriticalChanges compares them with the baseline. applyEditChanges then keeps them as the new
 * baseline, or rollbackEditChanges brings the old values back. Nullable Boolean columns are read
 * through hand-written getters that treat null as false, and accessibility is derived from the
 * attached StateInfo rather than stored.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Hyper-V host or failover cluster added to the inventory: its WinRM address and account, with the values last
 * applied (*Previous) so that an edit can be rolled back.
 */
@Entity(name = "HypervDiscoveryItem")
@Table(name = "hyperv_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HypervDiscoveryItem implements DiscoveryItem, HypervContainer {

    /**
     * A single host, or a failover cluster reached through one of its nodes.
     */
    public enum TYPE {
        /**
         * Stored through the default ordinal enum mapping, so reordering or inserting constants
         * changes the meaning of saved rows; a null type makes isClusterMode false.
         */
        HOST, CLUSTER
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Type")
    private TYPE type;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "NamePrevious")
    private String namePrevious;

    @Basic
    @Column(name = "Host")
    private String host;

    @Basic
    @Column(name = "HostPrevious")
    private String hostPrevious;

    @Basic
    @Column(name = "Port")
    private Integer port;

    @Basic
    @Column(name = "PortPrevious")
    private Integer portPrevious;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    /**
     * Both password columns are mapped through the EncryptedString Hibernate type named in the
     * annotation.
     */
    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = "SkipHttpsListenerConfig")
    private Boolean skipHttpsListenerConfig;

    /**
     * Null means no proxy transporter; hasProxyTransporter and getProxyTransporterFromVm both test
     * only this field.
     */
    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Basic
    @Column(name = "ProxyTransporterVidPrevious")
    private String proxyTransporterVidPrevious;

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
     * This and the other Boolean flags may be null; their hand-written getters below return
     * Boolean.TRUE.equals of the field, so null reads as false, and Lombok generates no getter of
     * its own for them.
     */
    @Basic
    @Column(name = "PreventModification")
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed")
    private Boolean confirmToProceed;

    @Basic
    @Column(name = "ConfirmReason")
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "Confirmed")
    private Boolean confirmed;

    @Basic
    @Column(name = "HostBelongsToClusterAlarmShowed")
    private Boolean hostBelongsToClusterAlarmShowed;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    @Basic
    @Column(name = "AllowVmwarevsphereCapability")
    private Boolean allowVmwarevsphereCapability;

    /**
     * The license editions of the hosts, joined by colons.
     */
    @Basic
    @Column(name = "LicenseEditions")
    private String licenseEditions;

    /**
     * Cascade ALL with orphan removal saves and deletes the StateInfo row with the item and drops
     * it when replaced. Eager fetching lets getState and getCondition read it without a lazy load.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId")
    private StateInfo stateInfo;


    /**
     * Makes the current values the baseline that rollbackEditChanges restores and areCriticalChanges compares with.
     */
    public HypervDiscoveryItem applyEditChanges() {
        // The name is copied too, so right after this call areCriticalChanges is false and
        // rollbackEditChanges changes nothing until a field is edited again.
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        proxyTransporterVidPrevious = proxyTransporterVid;
        return this;
    }

    /**
     * Restores the values saved by the last applyEditChanges.
     */
    public HypervDiscoveryItem rollbackEditChanges() {
        // While the Previous fields are still null, this sets all six current fields to null.
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        proxyTransporterVid = proxyTransporterVidPrevious;
        return this;
    }

    /**
     * A new name alone needs no new discovery; another address, port, account or proxy does.
     */
    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual treats two nulls as equal and a null against a value as a change.
        // Example: port 1 against portPrevious 2 gives true, while a differing name alone gives
        // false. skipHttpsListenerConfig has no baseline and is never compared.
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious) ||
                ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
    }

    /**
     * Sets the address and its baseline together, so that the change is not taken for a pending edit.
     */
    public HypervDiscoveryItem setHostNoRollback(String host) {
        // Afterwards areCriticalChanges sees no host change, and a rollback keeps the new address.
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    public List<String> getLicenseEditions() {
        // Splits on colons into a new mutable list: "A:B" gives [A, B], and null or "" gives an
        // empty list. An entry containing a colon comes back as two entries, and trailing empty
        // entries are lost to String.split. Changing the returned list leaves the entity as it
        // was, so write back with setLicenseEditions.
        return licenseEditions == null || licenseEditions.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(licenseEditions.split(":")));
    }

    public HypervDiscoveryItem setLicenseEditions(List<String> licenseEditions) {
        // A null list stores null, and an empty list stores "", which the getter also reads back
        // as empty.
        this.licenseEditions = licenseEditions == null ? null : String.join(":", licenseEditions);
        return this;
    }

    public boolean isClusterMode() {
        return TYPE.CLUSTER == type;
    }

    @Override
    public Stateful.STATE getState() {
        // Without StateInfo the item counts as INACCESSIBLE.
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    public boolean getConfirmToProceed() {
        return Boolean.TRUE.equals(confirmToProceed);
    }

    public boolean getConfirmed() {
        return Boolean.TRUE.equals(confirmed);
    }

    public boolean getSkipHttpsListenerConfig() {
        return Boolean.TRUE.equals(skipHttpsListenerConfig);
    }

    public boolean getHostBelongsToClusterAlarmShowed() {
        return Boolean.TRUE.equals(hostBelongsToClusterAlarmShowed);
    }

    public boolean getAllowRepositoryManagementCapability() {
        return Boolean.TRUE.equals(allowRepositoryManagementCapability);
    }

    public boolean getAllowVmwarevsphereCapability() {
        return Boolean.TRUE.equals(allowVmwarevsphereCapability);
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Returns null without a lookup when no proxy is set; otherwise it resolves the vid and
        // casts, so a vid of anything other than a TransporterHost throws ClassCastException.
        return proxyTransporterVid == null ? null : (TransporterHost) InventoryUtils.get(gr, proxyTransporterVid);
    }

    @Override
    public Hierarchical getParent() {
        // Discovery items are the roots of the hierarchy.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        // Missing StateInfo, or a state that is inaccessible or in error, gives INACCESSIBLE, and
        // any other state gives NORMAL. Unlike hosts and clusters, a missing value here counts as
        // not accessible.
        return stateInfo == null || stateInfo.getState().isInaccessible() || stateInfo.getState().isError()
                ? CONDITION.INACCESSIBLE : CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the state info.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Leaves out both passwords, the baselines and the proxy.
        return "name='" + name + "', type=" + type + ", host=" + host + ", port=" + port + ", username=" + username;
    }
}
