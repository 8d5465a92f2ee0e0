/*
 * JPA entity for the export-specific part of an activity, stored as one ActivityExportBackup row
 * per activity. It links one to one to the shared Activity, records the uuid of the export
 * operation and where the export was written, and stores the details string in encrypted form
 * through a custom Hibernate type. The setters return this, so a record can be built in one
 * chained expression before it is saved.
 */
package com.company.product.services.activity.core.integration.exportbackup.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.exportbackup.ExportBackupConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An export of backups shown as an activity: the export operation, where it wrote and the export request, kept encrypted as it may hold credentials.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "ActivityExportBackup")
public class ActivityExportBackup implements ActivitySpecific {

    /**
     * The database generates the id on insert, so it stays null until the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The link is required because ActivityId is not nullable. Cascade ALL carries saves, merges
     * and removals of this row on to its Activity, and eager fetching keeps getName working after
     * a read.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "OperationUUID")
    private String operationUuid;

    @Basic
    @Column(name = "Location")
    private ExportBackupConstants.LOCATION location;

    /**
     * The EncryptedString type encrypts the value on write and decrypts it on read. The entity
     * field holds plain text while the Details column holds cipher text.
     */
    @Basic
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Column(name = "Details")
    private String details;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Throws NullPointerException when no activity has been set.
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityExportBackup setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityExportBackup setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public ExportBackupConstants.LOCATION getLocation() {
        return location;
    }

    public ActivityExportBackup setLocation(ExportBackupConstants.LOCATION location) {
        this.location = location;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ActivityExportBackup setDetails(String details) {
        this.details = details;
        return this;
    }
}
