/*
 * Stores one virtual volume read from a 3PAR array in hpe3par_Volumes, linked lazily to its
 * discovery item. Refresh deletes an item's volumes and saves a fresh row for each listed volume.
 * The generated Id therefore changes on every refresh, while VolumeId and Wwn carry the values
 * read from the array.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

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
 * A virtual volume of a 3PAR array. A volume that is a copy of another one (copyOf) is a
 * snapshot.
 */
@Entity(name = "hpe3par_Volumes")
@Table(name = "hpe3par_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Hpe3ParVolume {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "VolumeId", nullable = false)
    private Integer volumeId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Wwn", nullable = false)
    private String wwn;

    /**
     * Nullable; copied as read from the API.
     */
    @Basic
    @Column(name = "SizeMiB")
    private Long sizeMiB;

    @Basic
    @Column(name = "CopyOf")
    private String copyOf;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Hpe3ParDiscoveryItem discoveryItem;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Example: a copyOf of null or an empty string gives false; any non-empty value gives true.
     */
    public boolean isSnapshot() {
        return copyOf != null && !copyOf.isEmpty();
    }

    @Override
    public String toString() {
        // Prints only name and wwn, so it does not touch the lazy discoveryItem association. The
        // mapping entity's toString embeds this text.
        return "Hpe3ParVolume{name='" + name + "', wwn='" + wwn + "'}";
    }
}
