/*
 * Keeps the persistent progress record of one Office 365 discovery item: a run status, a health
 * state, a pending-edit marker, a progress value and an optional owned alert. The setters return
 * the instance, so a state is built by chaining, as createAfterInitialCreationState does.
 * ManageDiscoveryItemOperation, RefreshAllDiscoveryItemsOperation and
 * RefreshDiscoveryItemOperation read changeStatus for several decisions: whether edits apply at
 * once, whether a tenant is skipped, and which alert title or alarm is used. UPDATING in status
 * marks a discovery that has started and not yet ended.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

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
 * The entity name Office365DiStateInfo differs from the class name, and HQL must use the entity name.
 * Rows sit in the read-write second-level cache, so changes should go through Hibernate to keep
 * the cache consistent.
 */
@Entity(name = "Office365DiStateInfo")
@Table(name = "office365_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long                      id;

    /**
     * RefreshDiscoveryItemOperation passes UPDATING to the item service's setStatus at the start
     * of every discovery. UPDATING is also the value that getIntermediateStates lists.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS                    status;

    /**
     * A refresh ends by passing OK or INACCESSIBLE to the item service's setState. A rollback
     * passes OK.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE            state;

    /**
     * Office365DiscoveryDao filters on this field. Items still at CREATE_PENDING are not counted as
     * discovered.
     */
    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS             changeStatus;

    /**
     * Boxed, but the column is non-nullable, so a value must be set before the row is written; a
     * new state starts at 0.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer                   progress;

    /**
     * This state owns the alert. Saves and deletes cascade to it, and replacing it or setting it
     * to null deletes the old alert row. The alert is loaded together with the state.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert                     alert;

    /**
     * NONE means no change is in progress. hasChanges is true for both pending values, while the
     * other two methods each match exactly one value.
     */
    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * Returns <code>true</code> if there any changes in progress. Otherwise returns <code>false</code>.
         *
         * @return <code>true</code> if there any changes in progress. Otherwise returns <code>false</code>.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        /**
         * Returns <code>true</code> if creating changes is in progress. Otherwise returns <code>false</code>.
         *
         * @return <code>true</code> if creating changes is in progress. Otherwise returns <code>false</code>.
         */
        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        /**
         * Returns <code>true</code> if changing changes is in progress. Otherwise returns <code>false</code>.
         *
         * @return <code>true</code> if changing changes is in progress. Otherwise returns <code>false</code>.
         */
        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    public enum STATUS {
        /**
         * Stored by ordinal like CHANGE_STATUS, so the order of these constants is part of the
         * stored data.
         */
        NONE, UPDATING;

        /**
         * UPDATING is the only intermediate status. NONE is never part of the list.
         */
        public static List<STATUS> getIntermediateStates() {
            // RefreshDiscoveryItemOperation sets UPDATING when a run starts, so an item left in it
            // had a discovery that did not finish.
            return CollectionUtils.arl(new STATUS[]{UPDATING});
        }
    }

    /**
     * The starting state of a newly created item: CREATE_PENDING, status NONE, state OK and
     * progress 0. This fills every non-nullable column, so the row can be saved at once. The id
     * stays null until the database assigns it on insert, and there is no alert.
     */
    public static StateInfo createAfterInitialCreationState() {
        // Every non-nullable column is set here, which the first save of an item in
        // ManageDiscoveryItemOperation.create relies on.
        return new StateInfo().setChangeStatus(CHANGE_STATUS.CREATE_PENDING).setStatus(STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
    }

    public Long getId() {
        return id;
    }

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
}
