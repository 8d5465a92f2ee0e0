/*
 * Deletes notifications and their attachments by age through bulk HQL statements on the current
 * Hibernate session, so callers need a transaction-bound session already open, as the write
 * closure in the queue sender provides.
 */
package com.company.product.services.notification.message.core.dao;

import com.company.product.PlatformConstants;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MessageNotificationDao
{
  @Autowired
  private SessionFactory sessionFactory;

  /**
   * Remove notifications and their attachments added at or before the provided dateTime.
   * 
   * @param addedTimestamp the latest added timestamp to remove
   */
  public void removeOlderThan(DateTime addedTimestamp)
  {
    // NOTIFICATION ATTACHMENTS
    sessionFactory
      .getCurrentSession()
      .createQuery("DELETE NotificationAttachment na WHERE na.added <= :added")
      .setParameter("added", addedTimestamp, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
      .executeUpdate();

    // Attachments are deleted and flushed before notifications because each attachment row
    // references its notification; bulk HQL deletes skip entity cascades, so orphanRemoval on
    // Notification does not cover this.
    sessionFactory.getCurrentSession().flush();

    // NOTIFICATIONS
    sessionFactory
      .getCurrentSession()
      .createQuery("DELETE Notification n WHERE n.added <= :added")
      .setParameter("added", addedTimestamp, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
      .executeUpdate();

    sessionFactory.getCurrentSession().flush();
  }

}
