/*
 * A JPA entity for the runtime state of an S3-compatible discovery item. It holds an operation
 * status, a health state, a pending-change status, a progress value and an optional alert. The two
 * nested enums fix the persisted values, and their helper methods answer the questions the
 * operations ask. One example is whether an edit is still waiting (hasChanges), which the refresh
 * and rollback code uses to skip or act on an item. A static factory gives the starting state of a
 * new item, and the setters return the instance for chaining.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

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
 * The explicit entity name replaces the simple class name in JPQL queries, and it must differ from
 * every other entity name in the persistence unit.
 */
@Entity(name = "s3CompatibleDiStateInfo") // unique
@Table(name = "s3Compatible_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleStateInfo
        implements DiscoveryItemStateInfo {

    // constants for database

    public enum STATUS {NONE, UPDATING;

    /**
     * Only UPDATING counts as intermediate; NONE is the resting status.
     */
    public static List<STATUS> getIntermediateStates() {
        return CollectionUtils.arl(UPDATING);
    }}

    /**
     * CREATE_PENDING is set for a new item, and the update operation sets CHANGE_PENDING when an
     * edit to an existing item is critical.
     */
    public enum CHANGE_STATUS {NONE, CREATE_PENDING, CHANGE_PENDING;

    public boolean hasChanges() {
        // True for CREATE_PENDING and CHANGE_PENDING. Refresh-all skips such items, and rollback
        // acts only on them.
        return NONE != this;
    }

    public boolean createIsPending() {
        return CREATE_PENDING == this;
    }

    public boolean changeIsPending() {
        return CHANGE_PENDING == this;
    }}

    // database fields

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
     * The state info owns its alert. Because of cascade-all with orphan removal, replacing the
     * alert or setting it to null deletes the old alert row when this entity is saved.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * State of a newly created discovery item.
     */
    public static S3CompatibleStateInfo createAfterInitialCreationState() {
        // Example: a new item starts as CREATE_PENDING, NONE, OK with progress 0. Its id stays
        // null until the first save.
        return new S3CompatibleStateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    // getters ----------------------------------------------------------------

    public Long getId() {
        return id;
    }

    public STATUS getStatus() {
        return status;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }
    // DiscoveryItemStateInfo

    @Override
    public Integer getProgress() {
        return progress;
    }

    @Override
    public Alert getAlert() {
        return alert;
    }

    // setters ----------------------------------------------------------------

    public S3CompatibleStateInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public S3CompatibleStateInfo setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public S3CompatibleStateInfo setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public S3CompatibleStateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }
    // DiscoveryItemStateInfo

    @Override
    public S3CompatibleStateInfo setProgress(Integer progress) {
        // The column is not nullable, so a null progress fails when the entity is saved.
        this.progress = progress;
        return this;
    }

    @Override
    public S3CompatibleStateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }
}
