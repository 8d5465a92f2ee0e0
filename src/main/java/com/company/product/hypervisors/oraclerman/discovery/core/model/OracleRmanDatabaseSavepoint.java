/*
 * Maps one RMAN backup set of a database, with its type, level, status, device, SCN, size and
 * piece. It sits under its database in the inventory tree and has no state of its own:
 * accessibility and condition are read from the database, and setCondition ignores its argument.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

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

/**
 * A backup set of an Oracle database as RMAN lists it: its key, tag, level and the SCN it recovers to.
 */
@Entity(name = "OracleRmanDatabaseSavepoint")
@Table(name = OracleRmanConstants.TABLE_DATABASE_SAVEPOINT)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseSavepoint implements Identifiable, Hierarchical {

    /**
     * OracleRmanDatabase.hasFullSavepoint treats FULL, or level 0 of either type, as a full
     * backup.
     */
    public enum BACKUP_TYPE {
        FULL, INCR
    }

    public enum STATUS {
        AVAILABLE, UNAVAILABLE, EXPIRED
    }

    public enum DEVICE_TYPE {
        DISK, SBT_TAPE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The tag of the backup set.
     */
    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "BackupKey")
    private String key;

    @Basic
    @Column(name = "BackupType")
    private BACKUP_TYPE backupType;

    @Basic
    @Column(name = "Status")
    private STATUS status;

    @Basic
    @Column(name = "DeviceType")
    private DEVICE_TYPE deviceType;

    /**
     * Nullable; a null level never counts as full in hasFullSavepoint.
     */
    @Basic
    @Column(name = "Level")
    private Integer level;

    @Basic
    @Column(name = "Compressed")
    private Boolean compressed;

    @Basic
    @Column(name = "Scn")
    private Long scn;

    /**
     * The database's savepoints list is ordered by this field ascending, so getLastSavepoint
     * returns the set with the latest scnTime.
     */
    @Column(name = "ScnTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime scnTime;

    /**
     * In bytes.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "BackupPiece")
    private String backupPiece;

    /**
     * Owning side of the database's savepoints mapping: this field, not the list, fills the
     * DatabaseId column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatabaseId")
    private OracleRmanDatabase database;

    @Override
    public Hierarchical getParent() {
        return database;
    }

    @Override
    public boolean isAccessible() {
        // Without a database it counts as accessible and normal; otherwise both follow the
        // database, whose own accessibility also depends on its discovery item.
        return database == null || database.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return database == null ? CONDITION.NORMAL : database.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // The condition follows the database.
    }
}
