/*
 * JPA entity for the Bmr-specific part of an activity: one row in ActivityBmr with its own
 * generated id, a required one-to-one link to the shared Activity, and the uuid of the operation
 * doing the work. The setters return this, so ActivityBmrService can build a record in a single
 * chained expression.
 */
package com.company.product.services.activity.core.integration.bmr.model;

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
 * A bare metal recovery media operation shown as an activity.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "ActivityBmr")
public class ActivityBmr implements ActivitySpecific {

    /**
     * The database generates the id on insert, so it stays null until the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL carries saves, merges and removals of this row on to its Activity. Eager
     * fetching makes sure getName finds the Activity loaded once the row is read.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "OperationUUID")
    private String operationUuid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Throws NullPointerException if no activity has been set yet.
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityBmr setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityBmr setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }
}
