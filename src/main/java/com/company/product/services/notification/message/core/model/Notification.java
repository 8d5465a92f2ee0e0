/*
 * Maps one queued email notification to the Notifications table, holding subject, body,
 * recipients, delivery state, retry bookkeeping and owned attachments. The queue sender reads
 * CREATED rows, builds an email from title, description, recipientList and attachments, then
 * writes back state, retryCount and lastTry. Setters return the entity so calls can be chained,
 * except setAttachments.
 */
package com.company.product.services.notification.message.core.model;

import com.company.product.services.core.model.Identifiable;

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
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Business object representing a notification. See {@link STATE} for possible state values.
 */
@Entity
@Table(name = "Notifications", indexes = { @Index(columnList = "State", name = "state") })
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Notification implements Identifiable
{
  /**
   * Possible values for notification's state property. See getState, setState.
   */
  public enum STATE
  {
                          CREATED, FAILED, SUCCEDED;
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;
  @Basic
  @Column(name = "Title", nullable = false)
  private String title;
  @Basic
  @Column(name = "Description", nullable = false, columnDefinition = "TEXT")
  private String description;
  // The notification owns its attachments: saving it saves them, and removing one from this list
  // deletes its row on flush. The list is lazy, so it must be read inside an open session, as the
  // sender does after reattaching.
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true,
    mappedBy = "notification")
  @OrderBy(clause = "id ASC")
  private List<NotificationAttachment> attachments;
  // Counts failed send attempts; the sender marks the notification FAILED once a failure arrives
  // while this equals 3, and otherwise increments it. It must be set non-null before the first
  // send.
  @Basic
  @Column(name = "RetryCount", nullable = false)
  private Integer retryCount;
  // The sender auto-unboxes this when it builds the email, so a null value would throw there; true
  // switches the request to HTML templates.
  @Basic
  @Column(name = "UseRichFormat", nullable = false)
  private Boolean useRichFormat;
  @Basic
  @Column(name = "State", nullable = false)
  private STATE state;
  @Basic
  @Column(name = "RecipientList", nullable = true, columnDefinition = "TEXT")
  private String recipientList;
  // Both timestamps go through a custom Hibernate type. added drives the age-based purge, while
  // lastTry, null until the first attempt, spaces retries two hours apart.
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;
  @Column(name = "lastTry")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime lastTry;

  /**
   * Get state property of Notification. Valid state transitions include:<br/>
   * {@link STATE#CREATED} -&gt; {@link STATE#FAILED}<br/>
   * {@link STATE#CREATED} -&gt; {@link STATE#SUCCEDED}<br/>
   */
  public STATE getState()
  {
    return state;
  }

  /**
   * See getState, for valid transitions.
   */
  public Notification setState(STATE state)
  {
    this.state = state;
    return this;
  }

  @Override
  public Long getId()
  {
    return id;
  }

  // Identifiable's name is the title.
  @Override
  public String getName()
  {
    return title;
  }

  public Notification setId(Long id)
  {
    this.id = id;
    return this;
  }

  public String getTitle()
  {
    return title;
  }

  public Notification setTitle(String title)
  {
    this.title = title;
    return this;
  }

  public String getDescription()
  {
    return description;
  }

  public Notification setDescription(String description)
  {
    this.description = description;
    return this;
  }

  public Integer getRetryCount()
  {
    return retryCount;
  }

  public Notification setRetryCount(Integer retryCount)
  {
    this.retryCount = retryCount;
    return this;
  }

  public DateTime getAdded()
  {
    return added;
  }

  public Notification setAdded(DateTime added)
  {
    this.added = added;
    return this;
  }

  public DateTime getLastTry()
  {
    return lastTry;
  }

  public Notification setLastTry(DateTime lastTry)
  {
    this.lastTry = lastTry;
    return this;
  }

  public List<NotificationAttachment> getAttachments()
  {
    return attachments;
  }

  public void setAttachments(List<NotificationAttachment> attachments)
  {
    this.attachments = attachments;
  }

  public String getRecipientList()
  {
    return recipientList;
  }

  public Notification setRecipientList(String recipientList)
  {
    this.recipientList = recipientList;
    return this;
  }

  public Boolean getUseRichFormat()
  {
    return useRichFormat;
  }

  public Notification setUseRichFormat(Boolean useRichFormat)
  {
    this.useRichFormat = useRichFormat;
    return this;
  }

}
