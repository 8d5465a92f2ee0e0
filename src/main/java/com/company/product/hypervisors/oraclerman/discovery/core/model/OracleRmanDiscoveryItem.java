/*
 * Maps a discovery item for one Oracle database host and keeps a Previous twin for each editable
 * connection setting. An edit writes the plain fields; applyEditChanges copies them into the
 * twins, rollbackEditChanges copies the twins back, and areCriticalChanges compares the two sets
 * to tell whether anything but the name changed. State and condition come from the eagerly loaded
 * StateInfo, and a missing StateInfo counts as inaccessible.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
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
 * An Oracle database host added to the inventory: its address and platform, the SID of the database, the operating
 * system account the transporter runs the scripts with and the database account, with the values last applied
 * (*Previous) so that an edit can be rolled back.
 */
@Entity(name = "OracleRmanDiscoveryItem")
@Table(name = OracleRmanConstants.TABLE_DISCOVERY_ITEM)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDiscoveryItem implements DiscoveryItem {

    /**
     * The platform of the database host; the scripts differ between them.
     */
    public enum TYPE {
        WINDOWS, LINUX
    }

    /**
     * Identity column, null until the row is inserted.
     */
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
    @Column(name = "OsUsername")
    private String osUsername;

    @Basic
    @Column(name = "OsUsernamePrevious")
    private String osUsernamePrevious;

    /**
     * Both this password and its baseline are stored through the EncryptedString Hibernate type,
     * as are the database passwords; in this class they are plain strings that areCriticalChanges
     * compares directly.
     */
    @Basic
    @Column(name = "OsPassword")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPassword;

    @Basic
    @Column(name = "OsPasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPasswordPrevious;

    @Basic
    @Column(name = "DbUsername")
    private String dbUsername;

    @Basic
    @Column(name = "DbUsernamePrevious")
    private String dbUsernamePrevious;

    @Basic
    @Column(name = "DbPassword")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPassword;

    @Basic
    @Column(name = "DbPasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPasswordPrevious;

    @Basic
    @Column(name = "SshPort")
    private Integer sshPort;

    @Basic
    @Column(name = "SshPortPrevious")
    private Integer sshPortPrevious;

    @Basic
    @Column(name = "DatabaseSid")
    private String databaseSid;

    @Basic
    @Column(name = "DatabaseSidPrevious")
    private String databaseSidPrevious;

    /**
     * Vid of the transporter used as proxy. Any non-null value makes hasProxyTransporter true, and
     * the integration finds items by this attribute.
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
     * Nullable Boolean; the getter below maps null to false, as the two confirm getters do.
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


    /**
     * Loaded eagerly and cascaded; orphanRemoval deletes the StateInfo row when the reference is
     * replaced or cleared.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "StateInfoId")
    private StateInfo stateInfo;


    /**
     * Makes the current values the baseline that rollbackEditChanges restores and areCriticalChanges compares with.
     */
    public OracleRmanDiscoveryItem applyEditChanges() {
        // The name is copied too, although areCriticalChanges ignores it; the timestamps and
        // confirm flags have no baseline and are never touched here.
        namePrevious = name;
        hostPrevious = host;
        osUsernamePrevious = osUsername;
        dbUsernamePrevious = dbUsername;
        osPasswordPrevious = osPassword;
        dbPasswordPrevious = dbPassword;
        sshPortPrevious = sshPort;
        databaseSidPrevious = databaseSid;
        proxyTransporterVidPrevious = proxyTransporterVid;
        return this;
    }

    /**
     * Restores the values saved by the last applyEditChanges.
     */
    public OracleRmanDiscoveryItem rollbackEditChanges() {
        // Right after applyEditChanges this changes nothing. On an item whose baseline fields are
        // still null, it sets all nine fields to null.
        name = namePrevious;
        host = hostPrevious;
        osUsername = osUsernamePrevious;
        dbUsername = dbUsernamePrevious;
        osPassword = osPasswordPrevious;
        dbPassword = dbPasswordPrevious;
        sshPort = sshPortPrevious;
        databaseSid = databaseSidPrevious;
        proxyTransporterVid = proxyTransporterVidPrevious;
        return this;
    }

    /**
     * A new name alone needs no new discovery; another address, port, SID, account or proxy does.
     */
    public boolean areCriticalChanges() {
        // notEqual is null-safe, so null to null is no change while null to a value is one. For
        // example, changing only the name from a to b gives false, and changing sshPort from 22 to
        // 2222 gives true.
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(osUsername, osUsernamePrevious) ||
                ObjectUtils.notEqual(dbUsername, dbUsernamePrevious) ||
                ObjectUtils.notEqual(osPassword, osPasswordPrevious) ||
                ObjectUtils.notEqual(dbPassword, dbPasswordPrevious) ||
                ObjectUtils.notEqual(sshPort, sshPortPrevious) ||
                ObjectUtils.notEqual(databaseSid, databaseSidPrevious) ||
                ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
    }

    /**
     * Sets the address and its baseline together, so that the change is not taken for a pending edit.
     */
    public OracleRmanDiscoveryItem setHostNoRollback(String host) {
        // Afterwards areCriticalChanges sees no host change and rollbackEditChanges keeps the new
        // host; other pending edits stay as they were.
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // A null stateInfo is reported as INACCESSIBLE, matching getCondition.
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        // A null column reads as false.
        return Boolean.TRUE.equals(preventModification);
    }

    public boolean getConfirmToProceed() {
        return Boolean.TRUE.equals(confirmToProceed);
    }

    public boolean getConfirmed() {
        return Boolean.TRUE.equals(confirmed);
    }


    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // No lookup is made without a vid; otherwise the result of InventoryUtils.get is cast, so
        // a vid of something other than a transporter throws ClassCastException.
        return proxyTransporterVid == null ? null : (TransporterHost) InventoryUtils.get(gr, proxyTransporterVid);
    }

    @Override
    public Hierarchical getParent() {
        // A discovery item is a root of the inventory tree.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public CONDITION getCondition() {
        // Inaccessible when there is no StateInfo or its state is inaccessible or an error; every
        // other state counts as normal.
        return stateInfo == null || stateInfo.getState().isInaccessible() || stateInfo.getState().isError()
                ? CONDITION.INACCESSIBLE : CONDITION.NORMAL;
    }

    /**
     * Any generic attempt to set the condition fails with FeatureNotSupportedException; the
     * condition changes only through stateInfo.
     */
    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the state info.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String toString() {
        // Lists the connection settings but leaves out the passwords, the database account and the
        // proxy.
        return "name='" + name + "', type=" + type + ", host=" + host + ", sshPort=" + sshPort + ", databaseSid=" + databaseSid + ", osUsername=" + osUsername;
    }
}
