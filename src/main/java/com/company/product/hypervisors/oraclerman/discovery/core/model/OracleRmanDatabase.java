/*
 * Persists one Oracle database found by discovery, linked to its discovery item and optionally to
 * a group, and owning its list of RMAN backup sets. Besides the mapped columns it derives the
 * capacity in KB, the open state, whether any backup exists, the last backup set and the licensing
 * identifier. It fits into the inventory tree by returning the group as parent when one is set,
 * and otherwise the discovery item. Accessibility combines its own condition with that of its
 * discovery item.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The Oracle database of a discovery item, with the backup sets RMAN holds for it.
 */
@Entity(name = "OracleRmanDatabase")
@Table(name = OracleRmanConstants.TABLE_DATABASE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabase implements SourceItem, DiscoveryItemAware<OracleRmanDiscoveryItem> {

    /**
     * The open mode of the instance.
     */
    public enum STATE {
        STARTED, MOUNTED, OPENED, CLOSED
    }

    /**
     * Identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The name of the discovery item, shown in the inventory.
     */
    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Built from the host and the SID, so that the same database is found again.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * The name the database itself reports (DB_NAME).
     */
    @Basic
    @Column(name = "DatabaseName")
    private String databaseName;

    @Basic
    @Column(name = "Version")
    private String version;

    /**
     * In bytes.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "LogMode")
    private String logMode;

    @Basic
    @Column(name = "Timezone")
    private String timezone;

    @Basic
    @Column(name = "State")
    private STATE state;

    /**
     * May be null; isAccessible treats null the same as a normal condition.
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

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private OracleRmanDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId")
    private OracleRmanDatabaseGroup group;

    /**
     * Ordered by scnTime ascending when loaded, which getLastSavepoint depends on. With cascade
     * ALL and orphanRemoval, a backup set removed from this list is deleted along with it.
     */
    @OneToMany(mappedBy = "database", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(clause = "scnTime ASC")
    private List<OracleRmanDatabaseSavepoint> savepoints = new ArrayList<>();


    public Long getCapacityKb() {
        // Integer division drops the remainder: a size of 1536 bytes gives 1 KB, and a null size
        // gives null rather than 0.
        return size == null ? null : size / 1024;
    }

    public boolean isDatabaseOpen() {
        return STATE.OPENED == state;
    }

    public boolean hasSavepoint() {
        return savepoints != null && !savepoints.isEmpty();
    }

    public boolean hasFullSavepoint() {
        // A backup set counts as full when its type is FULL or its level is 0.
        // Integer.valueOf(0).equals keeps a null level from throwing; for example, an INCR set
        // with level 0 counts, and one with a null level does not.
        return savepoints != null && savepoints.stream().anyMatch(s -> OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL == s.getBackupType()
                || Integer.valueOf(0).equals(s.getLevel()));
    }

    /**
     * The backup set with the latest SCN time, or null.
     */
    public OracleRmanDatabaseSavepoint getLastSavepoint() {
        // Takes the last element, so it is the latest only while the list keeps the ascending
        // scnTime order it was loaded in; a set appended in memory ends up last whatever its time.
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
    }

    /**
     * A database is licensed as one unit, known by its uuid.
     */
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // String.valueOf turns a null uuid into the text "null", so a database without a uuid
        // still yields one identifier.
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.ORACLERMAN, OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.name(),
                String.valueOf(uuid), name, InventoryTypeService.toVid(this)));
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.ORACLERMAN;
    }

    @Override
    public Hierarchical getParent() {
        // A database in a group is listed under the group, otherwise directly under its discovery
        // item; the result is null when neither is set.
        return group != null ? group : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only when its own condition is null or normal and its discovery item, if any,
        // is accessible too; for example, a normal database under an inaccessible item is not
        // accessible.
        return (condition == null || condition.isNormal()) && (discoveryItem == null || discoveryItem.isAccessible());
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "OracleRmanDatabase{id=" + id + ", name='" + name + "', databaseName='" + databaseName + "', version='" + version + "', state=" + state
                + ", condition=" + condition + '}';
    }
}
