/*
 * Persistent drive inside a tape library, mapped to TapeLibraryDrives and implementing Drive. From
 * AbstractTapeLibraryCartridgeContainer it inherits id, index, library link, inserted cartridge
 * and desired flag, storing index in a PathIndex column. It adds path, device name, address,
 * serial number and uuid. Instances are kept in Hibernate's second-level cache with read-write
 * concurrency, and equality needs both the same id and the same path.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.Drive;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "TapeLibraryDrives")
@Access(AccessType.FIELD)
@AttributeOverrides({
        // Maps the inherited index field to PathIndex. TapeLibrary orders its drives with the SQL
        // clause "PathIndex ASC", so the two names have to match.
        @AttributeOverride(name = AbstractTapeLibraryCartridgeContainer.INDEX_FIELD,
                column = @Column(name = "PathIndex")
        )
})

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)

public class TapeLibraryDrive
        extends AbstractTapeLibraryCartridgeContainer<TapeLibraryDrive> implements Drive {

    public final static String PATH_FIELD = "path";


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

    // Unlike the other text columns here, uuid is not declared non-null and may stay empty in the
    // row.
    @Basic
    @Column(name = "Uuid")
    private String uuid;


    public String getPath() {
        return path;
    }

    public TapeLibraryDrive setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public TapeLibraryDrive setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public TapeLibraryDrive setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public TapeLibraryDrive setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public TapeLibraryDrive setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    // Adds the path in front of the base text, for example TapeLibraryDrive{path='p'} {id=7,
    // index=2}.
    @Override
    public String toString() {
        return "TapeLibraryDrive{" +
                "path='" + path + '\'' +
                "} " + super.toString();
    }

    // The instanceof test blocks other container subclasses that the base check would accept.
    // After that, ids must match through super.equals and then paths must match, so drives with id
    // 5 and paths a and b are unequal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TapeLibraryDrive)) return false;
        if (!super.equals(o)) return false;
        TapeLibraryDrive that = (TapeLibraryDrive) o;
        return Objects.equals(path, that.path);
    }

    // Mixes the base id hash with path, so assigning the id or changing the path changes the hash.
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), path);
    }
}
