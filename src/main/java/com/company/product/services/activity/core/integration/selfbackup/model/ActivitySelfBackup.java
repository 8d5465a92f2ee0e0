/*
 * Links an Activity to the self-backup process it shows. Self-backup events are matched to the row
 * by process uuid. ActivitySelfBackupService creates, finds and removes these rows.
 */
package com.company.product.services.activity.core.integration.selfbackup.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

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

/**
 * A backup of the product itself shown as an activity, tied to the run by its process uuid.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "ActivitySelfBackup")
public class ActivitySelfBackup implements ActivitySpecific {

    /**
     * Assigned by the database on insert; it stays null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required and loaded with the row. Because of cascade ALL, saving this row also saves a new
     * Activity it points to.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    /**
     * Set from the start event. Finish, stop and failure events find the row only through this
     * value.
     */
    @Basic
    @Column(name = "ProcessUUID")
    private String processUuid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Needs activity to be set. A row read from the table always has one, since the column is not
     * null.
     */
    @Override
    public String getName() {
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivitySelfBackup setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public ActivitySelfBackup setProcessUuid(String processUuid) {
        this.processUuid = processUuid;
        return this;
    }
}
