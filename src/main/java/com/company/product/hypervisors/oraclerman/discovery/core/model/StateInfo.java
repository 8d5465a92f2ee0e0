/*
 * JPA entity holding the refresh state of one Oracle RMAN discovery item, cached read-write in the
 * Hibernate second-level cache. Lombok generates getters and chaining setters, so the factory can
 * build a full instance in one expression. The nested enums turn the stored values into the
 * questions callers ask, such as whether a create or an edit is still pending.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * State of an Oracle RMAN discovery item: its refresh status, its pending changes, its health, the progress of the running refresh and the last alert.
 */
@Entity(name = "oraclermanDiStateInfo")
@Table(name = "oraclerman_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class StateInfo implements DiscoveryItemStateInfo {

    /**
     * Assigned by the database on insert, so it stays null until the entity is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status")
    private STATUS status;

    @Basic
    @Column(name = "ChangeStatus")
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "State")
    private Stateful.STATE state;

    @Basic
    @Column(name = "Progress")
    private Integer progress;

    /**
     * Loaded together with the state. Cascade ALL with orphan removal means saving the state saves
     * its alert, and replacing or clearing the alert removes the old Alert.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId")
    private Alert alert;


    /**
     * The state of an item that was just added: its creation is pending and nothing runs.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * Both CREATE_PENDING and CHANGE_PENDING count as changes.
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
         * UPDATING is the only intermediate status.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }
}
