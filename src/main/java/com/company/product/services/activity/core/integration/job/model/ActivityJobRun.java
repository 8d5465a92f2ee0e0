/*
 * Persistent link between one Activity and the job execution it tracks, stored in the
 * ActivityJobRun table. The id is generated by the database. Chainable setters return the
 * instance, so the job-run service can build a record in one expression before saving it. The
 * display name is not stored here but read from the linked Activity, which is fetched eagerly
 * together with this row.
 */
package com.company.product.services.activity.core.integration.job.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityJobRun")
public class ActivityJobRun implements ActivitySpecific {
    /**
     * Equal to the property name jobExecutionId, the attribute that queries on this entity filter
     * by.
     */
    public static final String COLUMN_JOB_EXECUTION_ID = "jobExecutionId";

    /**
     * With identity generation the id stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    // region Activity
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;
    // endregion

    @Basic
    @JoinColumn(name = "JobExecutionId", nullable = false)
    private Long jobExecutionId;

    // region Accessors
    @Override
    public Long getId() {
        // Cascade ALL on the activity association means persist, merge and remove operations on
        // this entity are applied to the linked Activity as well.
        return id;
    }

    public ActivityJobRun setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // Throws NullPointerException if no Activity has been linked yet, as is the case for a
        // freshly built record.
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityJobRun setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public ActivityJobRun setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }
    // endregion
}
