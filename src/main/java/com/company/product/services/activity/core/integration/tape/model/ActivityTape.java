/*
 * Stores the tape-specific details of an activity as a JPA entity: one row in table ActivityTape,
 * tied one-to-one to its generic Activity, recording the operation UUID, the tape cartridge id and
 * the run type. Setters return this, so a new record can be built in one chained expression.
 * getName takes its value from the linked Activity.
 */
package com.company.product.services.activity.core.integration.tape.model;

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

/**
 * Read-write second-level caching means cached copies are kept consistent with updates made
 * through Hibernate.
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityTape")
public class ActivityTape implements ActivitySpecific {

  /**
   * These hold entity property names (matching the fields below), not the database column names,
   * which differ in case.
   */
  public static final String COLUMN_OPERATION_UUID  = "operationUuid";
  public static final String COLUMN_TAPECARTRIDGE_ID  = "tapeCartridgeId";

  public enum RUN_TYPE{
    SCAN, ERASE, READ, WRITE
  }

  //============================================================================
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "ActivityId", nullable = false)
  private Activity activity;

  @Basic
  @Column(name = "OperationUUID", nullable = false)
  private String operationUuid;

  @Basic
  @JoinColumn(name = "TapeCartridgeId", nullable = false)
  private Long tapeCartridgeId;

  @Basic
  @JoinColumn(name = "RunType", nullable = false)
  private RUN_TYPE runType;

  //============================================================================
  @Override
  public Long getId() {
    return id;
  }
  public ActivityTape setId(Long id) {
    this.id = id;
    return this;
  }

  //============================================================================
  @Override
  public String getName() {
    // Throws NullPointerException if no Activity has been set, since nothing guards the
    // dereference.
    return activity.getName();
  }


  //============================================================================
  public Activity getActivity() {
    return activity;
  }
  public ActivityTape setActivity(Activity activity) {
    this.activity = activity;
    return this;
  }


  //============================================================================
  public String getOperationUuid() {
    return operationUuid;
  }
  public ActivityTape setOperationUuid(String operationUuid) {
    this.operationUuid = operationUuid;
    return this;
  }

  //============================================================================
  public Long getTapeCartridgeId() {
    return tapeCartridgeId;
  }
  public ActivityTape setTapeCartridgeId(Long tapeCartridgeId) {
    this.tapeCartridgeId = tapeCartridgeId;
    return this;
  }

  //============================================================================
  public RUN_TYPE getRunType() {
    return runType;
  }
  public ActivityTape setRunType(RUN_TYPE runType) {
    this.runType = runType;
    return this;
  }

}
