/*
 * Stores a discovery item's state row: a status, a state, a change status, a progress value and an
 * optional alert. The discovery item owns this row through a cascading one-to-one mapping, and its
 * getState and getCondition read state from here. createAfterInitialCreationState fills in every
 * non-null column except the generated id, so the result can be persisted straight away.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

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
 * The explicit entity name replaces the default class name, and JPQL queries must refer to this
 * entity by that name.
 */
@Entity(name = "backblazeDiStateInfo")
@Table(name = "backblaze_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeStateInfo implements DiscoveryItemStateInfo {
  
  public enum STATUS {
      NONE,
      UPDATING;

    /**
     * Returns a list containing only UPDATING; NONE is not an intermediate state.
     */
    public static List<STATUS> getIntermediateStates() {
      return CollectionUtils.arl(new STATUS[]{UPDATING});
    }
  }
  
  public enum CHANGE_STATUS {
      NONE,
      CREATE_PENDING,
      CHANGE_PENDING;
      
      /**
       * Returns true for both CREATE_PENDING and CHANGE_PENDING, while the two methods below each
       * recognise exactly one of them.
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
   * alert row at flush, and cascade ALL saves a new alert together with this row.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "AlertId", nullable = true)
  private Alert alert;
  
  /**
   * The result has status NONE, state OK, progress 0 and change status CREATE_PENDING, so
   * hasChanges and createIsPending are true and changeIsPending is false.
   */
  public static BackblazeStateInfo createAfterInitialCreationState() {
    return new BackblazeStateInfo()
        .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
        .setStatus(STATUS.NONE)
        .setState(Stateful.STATE.OK)
        .setProgress(0);
  }
  
  /**
   * Overrides the interface method with a covariant return type, so it can still be chained with
   * the other setters.
   */
  @Override
  public BackblazeStateInfo setProgress(Integer progress) {
    this.progress = progress;
    return this;
  }

  @Override
  public BackblazeStateInfo setAlert(Alert alert) {
    this.alert = alert;
    return this;
  }
  
  public Long getId() {
    return id;
  }
  
  public STATUS getStatus() {
    return status;
  }
  
  /**
   * Read by BackblazeDiscoveryItem.getState and getCondition; INACCESSIBLE or ERROR here makes the
   * discovery item, and through it every bucket that checks its parent, inaccessible.
   */
  public Stateful.STATE getState() {
    return state;
  }
  
  public CHANGE_STATUS getChangeStatus() {
    return changeStatus;
  }
  
  @Override
  public Integer getProgress() {
    return progress;
  }
  
  @Override
  public Alert getAlert() {
    return alert;
  }
  
  public BackblazeStateInfo setId(Long id) {
    this.id = id;
    return this;
  }
  
  public BackblazeStateInfo setStatus(STATUS status) {
    this.status = status;
    return this;
  }
  
  public BackblazeStateInfo setState(Stateful.STATE state) {
    this.state = state;
    return this;
  }
  
  public BackblazeStateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
    this.changeStatus = changeStatus;
    return this;
  }
  
}
