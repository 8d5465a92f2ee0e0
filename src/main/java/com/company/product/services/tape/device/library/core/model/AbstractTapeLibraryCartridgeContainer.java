/*
 * Base mapping for things in a tape library that hold a cartridge. Each has a generated id, an
 * index, a lazy link to its TapeLibrary, at most one inserted TapeCartridge and a desired flag. As
 * a mapped superclass it has no table of its own: its fields map into each entity subclass's
 * table. Subclasses name themselves as T so the fluent setters return the concrete type. The
 * string constants spell the field names, and equality rests on the id alone.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

@MappedSuperclass
@SuppressWarnings("unchecked")
public abstract class AbstractTapeLibraryCartridgeContainer<T extends AbstractTapeLibraryCartridgeContainer>
        implements TapeLibraryCartridgeContainer {

    public final static String ID_FIELD = "id";
    public final static String UUID_FIELD = "uuid";

    public final static String INSERTED_CARTRIDGE_FIELD = "insertedCartridge";
    /**
     * Resolves to "insertedCartridge.id", a dotted path through the association to the cartridge's
     * id.
     */
    public final static String INSERTED_CARTRIDGE_ID_FIELD = INSERTED_CARTRIDGE_FIELD + "." + ID_FIELD;

    public final static String LIBRARY_FIELD = "library";
    public final static String INDEX_FIELD = "index";
    public final static String DESIRED_FIELD = "desired";


    /**
     * Filled by the database identity column on insert, so it is null before an instance is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This field has no column annotation, so the default mapping applies unless a subclass
     * overrides it, as TapeLibraryDrive does with PathIndex.
     */
    private Integer index;


    // many drives go to one library
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibraryId", nullable = true)
    private TapeLibrary library;

    // A drive can have only one tape cartridge
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeCartridgeId", nullable = true, unique = true)
    private TapeCartridge insertedCartridge;


    /**
     * Starts as FALSE, and the column is declared not null, so a non-null value must be kept
     * before persisting.
     */
    @Basic
    @Column(name = "Desired", nullable = false)
    private Boolean desired = Boolean.FALSE;


    public Long getId() {
        return id;
    }

    /**
     * The cast to T holds only if the subclass passes itself as T, as TapeLibraryDrive does. The
     * unchecked warning is suppressed at class level.
     */
    public T setId(Long id) {
        this.id = id;
        return (T) this;
    }

    /**
     * The name is the index as text: index 3 gives "3", and a null index gives "null" because
     * String.valueOf(Object) is chosen.
     */
    @Override
    public String getName() {
        return String.valueOf(index);
    }

    public Integer getIndex() {
        return index;
    }

    public T setIndex(Integer index) {
        this.index = index;
        return (T) this;
    }

    @Override
    public TapeLibrary getLibrary() {

        return library;
    }

    public T setLibrary(TapeLibrary library) {
        this.library = library;
        return (T) this;
    }

    public TapeCartridge getInsertedCartridge() {
        return insertedCartridge;
    }

    /**
     * Returns void, not T, because the interface declares void and a void method cannot be
     * overridden with another return type. The cartridge join column is unique, so a cartridge id
     * can appear in at most one row of a subclass table.
     */
    public void setInsertedCartridge(TapeCartridge insertedCartridge) {
        this.insertedCartridge = insertedCartridge;
    }

    public Boolean getDesired() {
        return desired;
    }

    public T setDesired(Boolean desired) {
        this.desired = desired;
        return (T) this;
    }

    /**
     * Equality uses only id and accepts any subclass instance, so two containers whose ids are
     * both null compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractTapeLibraryCartridgeContainer)) return false;
        AbstractTapeLibraryCartridgeContainer that = (AbstractTapeLibraryCartridgeContainer) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Prints only id and index, for example {id=7, index=2}, leaving out the library and cartridge
     * associations.
     */
    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", index=" + index +
                '}';
    }
}
