/*
 * Persistent record of a library changer, mapped to TapeLibraryChangers with field access. It
 * stores path, device name, address and serial number as not-null columns, an optional uuid, a
 * desired flag, and an eagerly loaded many-to-one link to the owning TapeLibrary. Every setter
 * returns this, so values can be chained while building a changer. Equality and hash use the
 * generated id, and getName derives from path.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.Objects;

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

@Entity
@Table(name = "TapeLibraryChangers")
@Access(AccessType.FIELD)
public class TapeLibraryChanger
        implements Identifiable {


    /**
     * String names of the path, library and desired fields, for use where properties are referred
     * to by name.
     */
    public static String PATH_FIELD = "path";

    public static String LIBRARY_FIELD = "library";
    public static String DESIRED_FIELD = "desired";


    /**
     * The identity column assigns this on insert, so a new changer has a null id until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "path", nullable = false)
    private String path;

    @Basic
    @Column(name = "DeviceName", nullable = false)
    private String deviceName;

    @Basic
    @Column(name = "Address", nullable = false)
    private String address;

    @Basic
    @Column(name = "SerialNumber", nullable = false)
    private String serialNumber;

    /**
     * Uuid is the only text column in this class without nullable = false, so it may hold null.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;


    // many changers go to one library
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeLibraryId", nullable = true)
    private TapeLibrary library;

    /**
     * Defaults to FALSE, and the column rejects null, so callers of setDesired should pass a
     * non-null value.
     */
    @Basic
    @Column(name = "Desired", nullable = false)
    private Boolean desired = Boolean.FALSE;

    @Override
    public Long getId() {
        return id;
    }

    public TapeLibraryChanger setId(Long id) {
        this.id = id;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TapeLibraryChanger setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public TapeLibraryChanger setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public TapeLibraryChanger setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public TapeLibraryChanger setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public TapeLibraryChanger setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public TapeLibrary getLibrary() {
        return library;
    }

    public TapeLibraryChanger setLibrary(TapeLibrary library) {
        this.library = library;
        return this;
    }

    public Boolean getDesired() {
        return desired;
    }

    public TapeLibraryChanger setDesired(Boolean desired) {
        this.desired = desired;
        return this;
    }

    /**
     * String.valueOf makes a null path give the text "null" instead of throwing; a path "p" gives
     * "p".
     */
    @Override
    public String getName() {
        return String.valueOf(path);
    }

    /**
     * Requires the exact same runtime class, unlike the container base class's instanceof check,
     * and then compares ids only. Two changers with null ids are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TapeLibraryChanger that = (TapeLibraryChanger) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hash matches equals by using only id; because the id is generated on insert, a new changer's
     * hash changes once it is persisted.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
