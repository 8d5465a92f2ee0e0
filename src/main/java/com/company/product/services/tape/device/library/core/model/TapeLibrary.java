package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.TapeDevice;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.OrderBy;

/**
 * Discriminator "1" marks library rows among TapeDevice rows.
 */
@Entity
@DiscriminatorValue("1")

public class TapeLibrary
        extends TapeDevice {


    /**
     * The library owns its slots, drives and changers. Persist and delete cascade to them, and
     * removing one from its list deletes it. Slots and drives load ordered by index; the clauses
     * are SQL, so they name the index columns.
     */
    @OneToMany(mappedBy = "library", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "index ASC")
    private List<TapeLibrarySlot> slots;


    @OneToMany(mappedBy = "library", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "PathIndex ASC")
    private List<TapeLibraryDrive> drives;

    /**
     * Changers have no ordering clause, so their list order is not fixed.
     */
    @OneToMany(mappedBy = "library", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    private List<TapeLibraryChanger> changers;

    public List<TapeLibrarySlot> getSlots() {
        return slots;
    }

    public void setSlots(List<TapeLibrarySlot> slots) {
        this.slots = slots;
    }

    public List<TapeLibraryDrive> getDrives() {
        return drives;
    }

    public void setDrives(List<TapeLibraryDrive> drives) {
        this.drives = drives;
    }

    public List<TapeLibraryChanger> getChangers() {
        return changers;
    }

    public TapeLibrary setChangers(List<TapeLibraryChanger> changers) {
        this.changers = changers;
        return this;
    }
}
