/*
 * Persists one generic activity as a row in table Activity: its type, status, initiator, optional
 * user, name, status text and two timestamps. Per-type details live in separate entities that
 * point back to it, such as ActivityTape through a one-to-one link. Setters return this so a row
 * can be built in one chained expression. Both timestamps go through a custom Hibernate type that
 * stores a DateTime as a long millisecond value.
 */
package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "Activity")
public class Activity implements Identifiable {

  /**
   * Entity property name of the status field, not its column name, which is "Status".
   */
  public final static String COLUMN_STATUS = "status";
  /**
   * Sets the declared length of the StatusDesc column below; descriptions longer than 1024
   * characters do not fit that column.
   */
  public final static int COLUMN_STATUS_LEN = 1024;

  /**
   * Property names matching the id and userId fields.
   */
  public static final String ID_FIELD = "id";
  public static final String USER_ID_FIELD = "userId";

  //============================================================================
  //TYPE
  public enum TYPE {
    RECOVERY, JOB_RUN, BACKUP_REPO_MAINTENANCE, EXPORT_BACKUP, BACKUP_OBJECT_VERIFICATION,
    BACKUP_SYSTEM, SOURCE_FILE, TAPE, BMR
  }

  //============================================================================
  //STATUS
  public enum STATUS {
    /**
     * Also stored by ordinal, so the same rule on constant order applies.
     */
    RUNNING, COMPLETED, FAILED,  STOPPED, PREPARATION;
    /**
     * Holds exactly COMPLETED, STOPPED and FAILED; RUNNING and PREPARATION are left out, so an
     * activity still in preparation counts as not finished.
     */
    public static final List<STATUS> NOT_RUNNING_STATUS = CollectionUtils.arl(new STATUS[] {COMPLETED, STOPPED, FAILED});
  }

  //============================================================================
  //INITIATOR
  public enum INITIATOR {
    USER, SCHEDULE, AUTOMATIC
  }

  //============================================================================
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Basic
  @Column(name = "initiator", nullable = false)
  private INITIATOR initiator;

  /**
   * The only nullable column among the identity fields; initiator is stored separately, so an
   * activity can exist with no user id.
   */
  @Basic
  @Column(name = "userId", nullable = true)
  private Long userId;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Basic
  @Column(name = "Type", nullable = false)
  private TYPE type;

  @Basic
  @Column(name = "Status", nullable = false)
  private STATUS status;

  @Basic
  @Column(name = "StatusDesc", length = COLUMN_STATUS_LEN)
  private String statusDesc;

  /**
   * Kept as a long millisecond count through the custom type named here; the column is nullable.
   */
  @Column(name = "Created")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime created;

  /**
   * Same millisecond storage as created; the field name differs from the column name "LastRun".
   */
  @Column(name = "LastRun")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastRunDateTime;

  //============================================================================
  public Long getId() {
    return id;
  }
  public Activity setId(Long id) {
    this.id = id;
    return this;
  }

  //============================================================================
  public INITIATOR getInitiator() {
    return initiator;
  }
  public Activity setInitiator(INITIATOR initiator) {
    this.initiator = initiator;
    return this;
  }

  //============================================================================
  public Long getUserId() {
    return userId;
  }
  public Activity setUserId(Long userId) {
    this.userId = userId;
    return this;
  }

  //============================================================================
  public String getName() {
    return name;
  }
  public Activity setName(String name) {
    this.name = name;
    return this;
  }

  //============================================================================
  public TYPE getType() {
    return type;
  }
  public Activity setType(TYPE type) {
    this.type = type;
    return this;
  }

  //============================================================================
  public STATUS getStatus() {
    return status;
  }
  public Activity setStatus(STATUS status) {
    this.status = status;
    return this;
  }

  //============================================================================
  public String getStatusDesc() {
    return statusDesc;
  }
  public Activity setStatusDesc(String statusDesc) {
    this.statusDesc = statusDesc;
    return this;
  }

  //============================================================================
  public DateTime getCreated() {
    return created;
  }
  public Activity setCreated(DateTime created) {
    this.created = created;
    return this;
  }

  //============================================================================
  public DateTime getLastRunDateTime() {
    return lastRunDateTime;
  }
  public Activity setLastRunDateTime(DateTime lastRunDateTime) {
    this.lastRunDateTime = lastRunDateTime;
    return this;
  }

}
