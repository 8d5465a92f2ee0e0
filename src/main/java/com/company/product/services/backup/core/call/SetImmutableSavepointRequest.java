/*
 * Carries what is needed to make a savepoint immutable: the backup object, the savepoint, a number
 * of immutable days, and the source savepoint's immutable date as a Joda DateTime. All four are
 * set only in the constructor and have no setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.model.Savepoint;

import org.joda.time.DateTime;

public class SetImmutableSavepointRequest {

  private BackupObject backupObject;
  private Savepoint savepoint;
  /**
   * Boxed Integer, so it may be null; unboxing it to int without a check throws
   * NullPointerException.
   */
  private Integer immutableDays;
  private DateTime sourceSavepointImmutableDate;

  public SetImmutableSavepointRequest(BackupObject backupObject, Savepoint savepoint, Integer immutableDays, DateTime sourceSavepointImmutableDate) {
    this.backupObject = backupObject;
    this.savepoint = savepoint;
    this.immutableDays = immutableDays;
    this.sourceSavepointImmutableDate = sourceSavepointImmutableDate;
  }

  public BackupObject getBackupObject() {
    return backupObject;
  }

  public Savepoint getSavepoint() {
    return savepoint;
  }

  public Integer getImmutableDays() {
    return immutableDays;
  }

  public DateTime getSourceSavepointImmutableDate() {
    return sourceSavepointImmutableDate;
  }
}
