/*
 * Maps normal slots and mail slots of a library to one table; the read-only type column exposes
 * the kind of each slot.
 */
package com.company.product.services.tape.device.library.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A storage slot of a library: a normal slot (TapeLibraryNormalSlot, type 0) or a mail slot for
 * putting cartridges in and taking them out (TapeLibraryMailSlot, type 1), both in one table.
 */
@Entity
@Table(name = "TapeLibrarySlots")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "Type", discriminatorType = DiscriminatorType.INTEGER)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public abstract class TapeLibrarySlot extends AbstractTapeLibraryCartridgeContainer<TapeLibrarySlot> {

    /**
     * The ordinal is the discriminator value of the subclass; the names are those of the plugin's
     * slot types.
     */
    public enum TYPE {
        NORMAL,
        MAIL
    }

    /**
     * The Type column is the discriminator that Hibernate writes from the subclass, so this
     * mapping only reads it. The initializer gives getType the right value on a new slot before it
     * has ever been saved.
     */
    @Column(name = "Type", insertable = false, updatable = false)
    private TYPE type = this instanceof TapeLibraryMailSlot ? TYPE.MAIL : TYPE.NORMAL;

    public TYPE getType() {
        return type;
    }
}
