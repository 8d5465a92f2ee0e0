/*
 * Holds the changing state of one discovery item in its own table: refresh status and progress,
 * the Stateful state, an optional alert and whether an add or edit is pending. CHANGE_STATUS
 * supplies the checks the error providers use to choose add or edit alert text. STATUS names the
 * values that count as in progress.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "hpenimble_DiscoveryItemsStateInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleStateInfo implements DiscoveryItemStateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "Status", nullable = false)
    private HpeNimbleStateInfo.STATUS status;
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;
    @Column(name = "Progress", nullable = false)
    private Integer progress;
    /**
     * Orphan removal deletes the old alert row when setAlert replaces the alert or clears it with
     * null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId")
    private Alert alert;
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;



    public Long getId() {
        return this.id;
    }

    public HpeNimbleStateInfo.STATUS getStatus() {
        return this.status;
    }

    public Stateful.STATE getState() {
        return this.state;
    }

    public Integer getProgress() {
        return this.progress;
    }

    public Alert getAlert() {
        return this.alert;
    }

    public HpeNimbleStateInfo.CHANGE_STATUS getChangeStatus() {
        return this.changeStatus;
    }

    public HpeNimbleStateInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public HpeNimbleStateInfo setStatus(HpeNimbleStateInfo.STATUS status) {
        this.status = status;
        return this;
    }

    public HpeNimbleStateInfo setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public HpeNimbleStateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public HpeNimbleStateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    public HpeNimbleStateInfo setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public static enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * True for both pending values. Because CREATE_PENDING passes too, callers test
         * createIsPending first to tell an add from an edit.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        /**
         * Unlike hasChanges, this is false for CREATE_PENDING, so it singles out an edit of an
         * existing item.
         */
        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    public static enum STATUS {
        NONE,
        UPDATING;

        /**
         * UPDATING is the only intermediate status; the returned list is immutable.
         */
        public static List<HpeNimbleStateInfo.STATUS> getIntermediateStates() {
            return Collections.singletonList(UPDATING);
        }
    }
}
