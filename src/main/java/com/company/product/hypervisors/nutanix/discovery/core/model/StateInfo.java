/*
 * Holds the processing state of a discovery item in nutanix_DiscoveryItemsStateInfo: an update
 * status, an overall state, a pending-change marker, a progress value and an optional alert. The
 * factory method supplies the starting values for a newly created item, and the chained setters
 * change them afterwards. The nested enums report whether changes are pending and which statuses
 * are transitional.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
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
 * @see com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo
 */
@Entity(name = "nutanixDiStateInfo")
@Table(name = "nutanix_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {
    /**
     * A property name, not a column name, used for query criteria on status.
     */
    public static final String COLUMN_STATUS = "status";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * This record owns the alert: saves and deletes cascade to it, and it loads together with the
     * state. Because of orphan removal, replacing the alert or setting it to null through setAlert
     * deletes the previous alert row on flush.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Sets the starting values for a just-created item: creation pending, no update running, state
     * OK and progress 0.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()//
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)//
                .setStatus(STATUS.NONE)//
                .setState(Stateful.STATE.OK)//
                .setProgress(0);
    }

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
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

    @Override
    public Integer getProgress() {
        return progress;
    }

    @Override
    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public Alert getAlert() {
        return alert;
    }

    @Override
    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * Returns true for both CREATE_PENDING and CHANGE_PENDING; only NONE means nothing is
         * outstanding.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    public enum STATUS {
        NONE, UPDATING;

        /**
         * UPDATING is the only transitional status, so the returned list holds just that constant.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }
}
