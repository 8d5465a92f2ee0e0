/*
 * Maps one file attached to a Notification, stored as a path plus a flag that is handed to the
 * email layer when the message is built. Each row carries its own added timestamp, which the
 * age-based purge matches independently of the parent notification.
 */
package com.company.product.services.notification.message.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "NotificationAttachments")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NotificationAttachment
{
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;
  /**
   * Owning side of the relationship mapped by Notification.attachments; the join column name is
   * left to Hibernate's default, and the parent is loaded lazily.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private Notification notification;
  @Basic
  @Column(name = "Path", nullable = false, columnDefinition = "TEXT")
  private String path;
  @Basic
  @Column(name = "KillFile", nullable = false)
  private Boolean killFile;
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;
    
  /**
   * No-argument constructor that JPA needs to load rows; it leaves every field null.
   */
  public NotificationAttachment()
  {
    
  }
  
  /**
   * The id stays null until the row is persisted, since it comes from an identity column; path and
   * killFile must be non-null to meet the column constraints.
   */
  public NotificationAttachment(String filePath, Boolean killFile, Notification notification, DateTime added)
  {
    this.path = filePath;
    this.killFile = killFile;
    this.notification = notification;
    this.added = added;
  }
  
  public DateTime getAdded()
  {
    return added;
  }

  public void setAdded(DateTime added)
  {
    this.added = added;
  }

  public Notification getNotification()
  {
    return notification;
  }

  public void setNotification(Notification notification)
  {
    this.notification = notification;
  }

  public Long getId()
  {
    return id;
  }

  public void setId(Long id)
  {
    this.id = id;
  }

  public String getPath()
  {
    return path;
  }

  public NotificationAttachment setPath(String path)
  {
    this.path = path;
    return this;
  }

  public Boolean getKillFile()
  {
    return killFile;
  }

  public NotificationAttachment setKillFile(Boolean killFile)
  {
    this.killFile = killFile;
    return this;
  }

}
