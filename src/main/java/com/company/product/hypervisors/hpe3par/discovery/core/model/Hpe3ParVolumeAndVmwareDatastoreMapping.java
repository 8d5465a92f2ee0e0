/*
 * Links a VMware datastore, by its numeric id, to the 3PAR volume row that backs it. The volume is
 * a required many-to-one fetched eagerly, so loading a mapping also loads its volume.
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

/**
 * Which 3PAR volume backs a VMware datastore, matched by the volume's WWN.
 */
@Entity(name = "hpe3par_Volume_Datastore_Mapping")
@Table(name = "hpe3par_Volume_Datastore_Mapping")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Hpe3ParVolumeAndVmwareDatastoreMapping {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * A plain id. No association to a datastore entity is mapped here.
     */
    @Basic
    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "VolumeId", nullable = false)
    private Hpe3ParVolume volume;

    @Override
    public String toString() {
        // Embeds the volume's toString, which prints only its name and WWN.
        return "Hpe3ParVolumeAndVmwareDatastoreMapping{datastoreId=" + datastoreId + ", volume=" + volume + "}";
    }
}
