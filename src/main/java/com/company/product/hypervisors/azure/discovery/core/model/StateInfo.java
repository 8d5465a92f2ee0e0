/*
 * Holds the changing state of one Azure discovery item in its own azure_DiscoveryItemsStateInfo
 * row. It records whether a create or change is pending, whether an update is running, the overall
 * state, a progress value and an optional alert. AzureDiscoveryItem owns it and derives its
 * accessibility from the state field. createAfterInitialCreationState fills every required column
 * for a new row.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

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
 * The explicit entity name, not the simple class name StateInfo, is what JPQL queries must use to
 * refer to this entity.
 */
@Entity(name = "azure_DiscoveryItemsStateInfo")
@Table(name = "azure_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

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
        NONE,
        UPDATING;

        /**
         * Builds a new list on each call, holding UPDATING alone.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(new STATUS[]{
                    UPDATING});
        }
    }

    /**
     * Gives a freshly created item CREATE_PENDING, status NONE, state OK and progress 0, so the
     * item counts as accessible straight away. The id is left for the database and the alert stays
     * null.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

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
     * With orphanRemoval, replacing or clearing the alert through setAlert deletes the previous
     * Alert row on flush, and cascade ALL saves a new one along with this row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public STATUS getStatus() {
        return status;
    }

    public StateInfo setStatus(final STATUS status) {
        this.status = status;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public StateInfo setState(final Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }

    public StateInfo setChangeStatus(final CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    @Override
    public Integer getProgress() {
        return progress;
    }

    @Override
    public StateInfo setProgress(final Integer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public Alert getAlert() {
        return alert;
    }

    @Override
    public StateInfo setAlert(final Alert alert) {
        this.alert = alert;
        return this;
    }
}
