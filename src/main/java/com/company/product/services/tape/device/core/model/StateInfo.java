/*
 * Persisted state of one tape device, held in Hibernate's second-level cache with read-write
 * concurrency. Lombok's chained setters return the object itself, so a single set call can be
 * handed straight to save. Every column except the alert and the detach reason is not-nullable, so
 * status, state, change status, progress and attached must be set before a new row is saved.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * State of a tape device: health, the operation in progress, pending edits and whether it is
 * attached (and why not).
 */
@Entity(name = "TdStateInfo")
@Table(name = "TapeDevicesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class StateInfo implements Identifiable {

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        RECREATE_PENDING,
        CHANGE_PENDING;

        /**
         * Every value except NONE counts as having changes, but only CHANGE_PENDING counts for
         * changeIsPending.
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
        NONE,
        UPDATING
    }

    public enum DETACH_REASON {
        USER,
        AUTO,
        TENANT_DISABLE,
        EXPORT_SYSTEM,
        SWITCH_DATABASE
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

    /**
     * Stored as a not-nullable Integer, so a null progress fails on save.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * The state info owns its alert. Cascade ALL with orphan removal deletes the old alert when it
     * is replaced or cleared, and the lazy fetch needs an open session to read it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    @Basic
    @Column(name = "Attached", nullable = false)
    private Boolean attached;

    /**
     * This is the only enum column that may be null.
     */
    @Basic
    @Column(name = "DetachReason", nullable = true)
    private DETACH_REASON detachReason;

    /**
     * A state info has no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }
}
