/*
 * A persisted entity that links one savepoint to one tape cartridge, with optional sizes, an
 * identifier internal to the savepoint and a check state. The table rows are cached by Hibernate
 * in read-write mode, and each field is read directly because access is set to FIELD. The nullable
 * isLast flag controls whether the savepoint is stored whole or split into parts, and the
 * isPartial, isLastPartial and isFullyPart methods derive their answers from it. The equality
 * methods compare the linked savepoint and cartridge, not the database id.
 */
package com.company.product.services.tape.backup.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "TapeBackups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeBackup implements Identifiable {
    /**
     * These strings equal the Java field names below, so rename them together with the fields.
     */
    public static final String FIELD_SAVEPOINT = "savepoint";
    public static final String FIELD_TAPE_CARTRIDGE = "tapeCartridge";

    /**
     * Assigned by the database identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @ManyToOne
    @JoinColumn(name = "TapeCartridgeId", nullable = false)
    private TapeCartridge tapeCartridge;

    @Basic
    @Column(name = "InternalSavepointIdentifier", nullable = true)
    private String internalSavepointIdentifier;

    /**
     * Three states: null means the savepoint sits whole on this cartridge; true or false marks one
     * part of a split savepoint, and true marks its final part.
     */
    @Basic
    @Column(name = "IsLast", nullable = true)
    private Boolean isLast = null;

    @Basic
    @Column(name = "ConsumedSize", nullable = true)
    private Long consumedSize;

    @Basic
    @Column(name = "UncompressedSize", nullable = true)
    private Long uncompressedSize;

    /**
     * Nullable in the database, and getCheckState reads a null here as NEUTRAL.
     */
    @Basic
    @Column(name = "CheckState", nullable = true)
    private Savepoint.CHECK_STATE checkState;


    @Override
    public Long getId() {
        return id;
    }

    /**
     * Taken from the savepoint, so this throws NullPointerException while no savepoint is set.
     */
    @Override
    public String getName() {
        return getSavepoint().getName();
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public TapeBackup setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public TapeBackup setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public String getInternalSavepointIdentifier() {
        return internalSavepointIdentifier;
    }

    public TapeBackup setInternalSavepointIdentifier(String internalSavepointIdentifier) {
        this.internalSavepointIdentifier = internalSavepointIdentifier;
        return this;
    }

    public Boolean getLast() {
        return isLast;
    }

    public TapeBackup setLast(Boolean last) {
        isLast = last;
        return this;
    }

    public Long getConsumedSize() {
        return consumedSize;
    }

    public TapeBackup setConsumedSize(Long consumedSize) {
        this.consumedSize = consumedSize;
        return this;
    }

    public Long getUncompressedSize() {
        return uncompressedSize;
    }

    public TapeBackup setUncompressedSize(Long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
        return this;
    }

    public Savepoint.CHECK_STATE getCheckState() {
        if (checkState == null) {
            return Savepoint.CHECK_STATE.NEUTRAL;
        }
        return checkState;
    }

    public TapeBackup setCheckState(Savepoint.CHECK_STATE checkState) {
        this.checkState = checkState;
        return this;
    }

    public boolean isPartial(){
        return getLast() != null;
    }

    /**
     * True for a whole backup (null) and for the final part (true), so a backup that is not split
     * counts as its own last part; only false gives false.
     */
    public boolean isLastPartial(){
        return getLast() == null || (getLast() != null && getLast());
    }

    /**
     * The exact complement of isPartial.
     */
    public boolean isFullyPart(){
        return getLast() == null;
    }

    /**
     * Goes through getCheckState, so a null state reads as NEUTRAL and gives false here and in
     * isCorrupted.
     */
    public boolean isInaccessible() {
        return getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND;
    }

    public boolean isCorrupted() {
        return getCheckState() == Savepoint.CHECK_STATE.CORRUPTED;
    }

    /**
     * Equality ignores id, sizes and check state, so two parts of the same savepoint on one
     * cartridge differ only by isLast or the internal identifier.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TapeBackup)) return false;
        TapeBackup that = (TapeBackup) o;
        return Objects.equals(savepoint, that.savepoint) &&
                Objects.equals(tapeCartridge, that.tapeCartridge) &&
                Objects.equals(internalSavepointIdentifier, that.internalSavepointIdentifier) &&
                Objects.equals(isLast, that.isLast);
    }

    /**
     * Uses only savepoint and cartridge, a subset of the fields in equals, so equal objects still
     * hash alike; parts that differ only in isLast share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(savepoint, tapeCartridge);
    }

    /**
     * Dereferences savepoint and tapeCartridge, so both must be set or this throws
     * NullPointerException.
     */
    @Override
    public String toString() {
        return "TapeBackup{" +
                "id=" + id + ", " +
                "name=" + getName() + ", " +
                "isLast=" + isLast +
                ",\n savepoint={" + savepoint.toShortString() +
                ",\n tapeCartridge=" + tapeCartridge.toShortString() +
                "\n}";
    }
}
