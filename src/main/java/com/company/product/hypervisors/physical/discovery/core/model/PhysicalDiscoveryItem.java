/*
 * Maps a physical discovery item to the physical_DiscoveryItems table. Edits follow a set order:
 * setters change the current values, areCriticalChanges compares them with the *Previous baseline,
 * and then either applyEditChanges makes them the new baseline or rollbackEditChanges restores the
 * old one. Nullable Boolean columns are read through getters that treat null as false. State and
 * condition both derive from stateInfo, which is loaded with the item and deleted with it.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
 * A physical machine added to the inventory: its address, SSH port and account (or the credential it takes them from),
 * with the values last applied (*Previous) so that an edit can be rolled back, and the proxy transporter its
 * connections go through.
 */
@Entity(name = "PhysicalDiscoveryItem")
@Table(name = "physical_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiscoveryItem implements DiscoveryItem {

    /**
     * The platform of the machine; the transporter is installed over SMB on Windows and over SSH on Linux.
     */
    public enum TYPE {
        WINDOWS, LINUX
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
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    /**
     * Both passwords are stored through the custom EncryptedString Hibernate type. The edit
     * methods copy and compare them like any other field.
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
    @Column(name = "SshPort")
    private Integer sshPort;

    @Basic
    @Column(name = "SshPortPrevious")
    private Integer sshPortPrevious;

    @Basic
    @Column(name = "CredentialVid")
    private String credentialVid;

    @Basic
    @Column(name = "CredentialVidPrevious")
    private String credentialVidPrevious;

    @Basic
    @Column(name = "UseExistingAgent")
    private Boolean useExistingAgent;

    /**
     * A null vid means the item has no proxy. hasProxyTransporter and getProxyTransporterFromVm
     * test exactly this, and the proxy count in the integration queries this field by name.
     */
    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Basic
    @Column(name = "ProxyTransporterVidPrevious")
    private String proxyTransporterVidPrevious;

    /**
     * On a tenant's copy, the vid of the master's item; the inventory search
     * (InventoryPhysicalQueryBuilder) reads this column.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * All three timestamps are stored through a custom type as a long of milliseconds.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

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

    /**
     * Set once the alarms of event 326 and of event misc 3 were shown, so that they are not shown again.
     */
    @Basic
    @Column(name = "Error326Shown")
    private Boolean error326Shown;

    @Basic
    @Column(name = "EventMisc3Shown")
    private Boolean eventMisc3Shown;

    /**
     * Owned one-to-one and fetched eagerly, so state reads need no further load. A null stateInfo
     * makes the item INACCESSIBLE.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId")
    private StateInfo stateInfo;


    /**
     * Makes the current values the baseline that rollbackEditChanges restores and areCriticalChanges compares with.
     */
    public PhysicalDiscoveryItem applyEditChanges() {
        // Covers only the seven editable connection fields. Type, useExistingAgent and the flags
        // are not part of the baseline.
        namePrevious = name;
        hostPrevious = host;
        usernamePrevious = username;
        passwordPrevious = password;
        sshPortPrevious = sshPort;
        credentialVidPrevious = credentialVid;
        proxyTransporterVidPrevious = proxyTransporterVid;
        return this;
    }

    /**
     * Restores the values saved by the last applyEditChanges.
     */
    public PhysicalDiscoveryItem rollbackEditChanges() {
        // On an item whose baseline was never applied, every *Previous field is null, so a
        // rollback sets all seven fields to null.
        name = namePrevious;
        host = hostPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        sshPort = sshPortPrevious;
        credentialVid = credentialVidPrevious;
        proxyTransporterVid = proxyTransporterVidPrevious;
        return this;
    }

    /**
     * A new name alone needs no new discovery; another address, port, account, credential or proxy does.
     */
    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual treats two nulls as equal. For example, a port changed from 22 to
        // 2222 gives true, while a rename alone gives false because name is not compared.
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious) ||
                ObjectUtils.notEqual(sshPort, sshPortPrevious) ||
                ObjectUtils.notEqual(credentialVid, credentialVidPrevious) ||
                ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
    }

    /**
     * Sets the address and its baseline together, so that the change is not taken for a pending edit.
     */
    public PhysicalDiscoveryItem setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return Boolean.TRUE.equals(preventModification);
    }

    /**
     * These getters read a null column as false, like getPreventModification.
     */
    public boolean getConfirmToProceed() {
        return Boolean.TRUE.equals(confirmToProceed);
    }

    public boolean getConfirmed() {
        return Boolean.TRUE.equals(confirmed);
    }

    public boolean getUseExistingAgent() {
        return Boolean.TRUE.equals(useExistingAgent);
    }

    public boolean getError326Shown() {
        return Boolean.TRUE.equals(error326Shown);
    }

    public boolean getEventMisc3Shown() {
        return Boolean.TRUE.equals(eventMisc3Shown);
    }

    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // The vid is resolved through InventoryUtils. An object other than a TransporterHost makes
        // the cast throw ClassCastException.
        return proxyTransporterVid == null ? null : (TransporterHost) InventoryUtils.get(gr, proxyTransporterVid);
    }

    @Override
    public Hierarchical getParent() {
        // The item is the top of its hierarchy and has no parent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        // Only the inaccessible and error states, or a missing stateInfo, give INACCESSIBLE; every
        // other state gives NORMAL. isAccessible follows this result.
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
        // Omits both passwords and the credential vid.
        return "name='" + name + "', type=" + type + ", host=" + host + ", sshPort=" + sshPort + ", username=" + username;
    }
}
