/*
 * Links a datastore to a Nimble volume, one row per pair, by storing both ids as plain numbers
 * with no entity relations. Neither side is loaded or checked through this class. The COLUMN
 * constants hold the field names used to refer to these properties.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "hpenimble_Volume_Datastore_Mapping")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleVolumeAndDatastoreMapping {

    /**
     * These match the field names, not the capitalized table column names.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATASTORE_ID = "datastoreId";
    public static final String COLUMN_VOLUME_ID = "nimbleVolumeId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;

    @Column(name = "NimbleVolumeId", nullable = false)
    private Long nimbleVolumeId;


    public Long getId() {
        return id;
    }

    public Long getDatastoreId() {
        return datastoreId;
    }

    public Long getNimbleVolumeId() {
        return nimbleVolumeId;
    }

    /**
     * Unlike the other model classes, these setters return void and can't be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setDatastoreId(Long datastoreId) {
        this.datastoreId = datastoreId;
    }

    public void setNimbleVolumeId(Long nimbleVolumeId) {
        this.nimbleVolumeId = nimbleVolumeId;
    }
}
