/*
 * Holds a tenant's lifecycle state as one cached row: the enabled flag, the general state, a
 * pending-change marker with its progress, and an optional alert. Tenant loads it eagerly and
 * cascades every operation to it, so it is saved and deleted together with its tenant. The two
 * nested enums encode the pending change and the running status. Their helper methods answer the
 * common questions without callers comparing constants. All setters return this for chaining.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.CollectionUtils;

import java.util.List;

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

/**
 * State of a tenant: its enabled flag, the pending change and the running status. Persisted in
 * TenantStateInfo.
 */
@Entity(name = "TenantStateInfo")
@Table(name = "TenantStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements Identifiable {

    public static enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING,
        RECREATE_PENDING;

        /**
         * Every value except NONE counts as a change, so RECREATE_PENDING.hasChanges() and
         * DEPLOY_PENDING.hasChanges() are both true.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        /**
         * Only CREATE_PENDING matches, so a tenant in CHANGE_PENDING or RECREATE_PENDING reports
         * false here even though hasChanges is true.
         */
        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }
    }

    /**
     * Also stored by ordinal, so the order of NONE and UPDATING must stay fixed.
     */
    public static enum STATUS {
        NONE,
        UPDATING;

        /**
         * Returns a list holding only UPDATING, which is the one status treated as intermediate; a
         * new constant would need to be added here if it is also transient.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Status, state, change status, progress and enabled are all non-null columns, so each must be
     * set before the first flush or the insert fails.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    /**
     * An Integer wrapper is used, so a new instance starts with null rather than 0 and must be
     * given a value explicitly.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "StateChangeReason", nullable = true)
    private MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason;

    /**
     * Cascade ALL with orphan removal means that replacing the alert or setting it to null deletes
     * the previous Alert row on flush. Because the fetch is lazy, the alert is loaded on first
     * access and needs an open session at that point.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * A state info has no name of its own.
     */
    @Override
    public String getName() {
        // Callers of Identifiable must therefore accept a null name for this entity.
        return null;
    }

    public Long getId() {
        return id;
    }

    public StateInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public StateInfo setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public StateInfo setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }

    public StateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public StateInfo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getStateChangeReason() {
        return stateChangeReason;
    }

    public StateInfo setStateChangeReason(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) {
        this.stateChangeReason = stateChangeReason;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }
}
