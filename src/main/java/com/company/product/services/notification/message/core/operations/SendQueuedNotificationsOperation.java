/*
 * Delivers queued email notifications for the master tenant and each enabled tenant, then purges
 * notifications older than twelve hours. run guards against overlapping invocations, then for
 * every tenant id runs sendPending followed by removeObsolete inside a system run-as closure.
 * sendPending turns CREATED notifications into email requests via constructRequest, sends them,
 * and records the outcome in state, retryCount and lastTry. Both steps catch every Throwable and
 * report it to the alerter, so a failure in either step is logged rather than thrown.
 */
package com.company.product.services.notification.message.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.dao.MessageNotificationDao;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.Notification.STATE;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendQueuedNotificationsOperation
{
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;
  @Autowired
  private EmailService emailService;
  @Autowired
  private GenericResolver gr;
  @Autowired
  private MultitenancyInfoService multitenancyInfoService;
  @Autowired
  private MessageNotificationDao messageNotificationDao;
  /**
   * Shared by all callers of this bean: tryLock makes a concurrent run return at once instead of
   * waiting, and the finally block releases it even on the early return.
   */
  private final Lock singleUseLock = new ReentrantLock();

  /**
   * Notifications older than this number of hours are removed.
   */
  private final int MAX_NOTIFICATION_TTL = 12;
  private final int MAX_RETRY_COUNT = 3;
  /**
   * 7200 seconds: a notification whose lastTry was under two hours ago is skipped this round.
   */
  private final int RATE_RETRY_SECONDS = 2 * 3600;

  public void run()
  {
    if (!singleUseLock.tryLock())
    {
      return;
    }
    try
    {
      // With the master tenant disabled, nothing is sent or purged for any tenant.
      if (!MultitenancyInfoService.isMasterTenantEnabled())
      {
        return;
      }
      Map<String, TenantInfo> tenantsInfoMap = multitenancyInfoService.getEnabledTenantsWithMaster();
      for (String tid : tenantsInfoMap.keySet())
      {
        new RunAsClosure()
        {

          @Override
          public <T> T execute() throws Exception
          {
            sendPending();
            removeObsolete();
            return null;
          }
        }.runAsSystemNoException(tid);
      }
    }
    finally
    {
      singleUseLock.unlock();
    }
  }

  /**
   * Send {@link Notification}s via {@link EmailService} in state {@link STATE#CREATED} and update their states.
   */
  private void sendPending()
  {
    try
    {
      // Counts notifications in every state, not only CREATED; the same count also decides the
      // single-attempt rule below.
      Integer totalCount = gr.getInstanceCount(Notification.class);
      if (totalCount == 0)
      {
        return;
      }

      // check if the e-mail service is configured
      if (!emailService.isConfigured())
      {
        // Nothing is sent and no state changes while email is unconfigured, so queued
        // notifications wait until the purge removes them after MAX_NOTIFICATION_TTL hours.
        alerter.l7info(Lang.get("services.notification.thread.cannot.send", MAX_NOTIFICATION_TTL));
      }
      else
      {
        List<Notification> notifications = gr.getMultipleByAttribute(Notification.class,
          null, "state", STATE.CREATED);
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // Computed once before the loop, so a success earlier in this same pass does not relax the
        // single-attempt rule for later notifications.
        boolean existsSuccessful = gr.exists(Notification.class,
          "state", STATE.SUCCEDED);

        for (Notification notification : notifications)
        {
          //check retry time
          if (notification.getLastTry() != null)
          {
            // For example, lastTry 10:00 and now 11:30 gives 5400 seconds, under 7200, so the
            // notification is skipped; at 12:00 or later it is retried.
            if (Seconds.secondsBetween(notification.getLastTry(), now).isLessThan(Seconds.seconds(RATE_RETRY_SECONDS)))
            {
              continue;
            }
          }

          SendEmailRequest request = constructRequest(notification);

          boolean failed = false;
          try
          {
            // It should not happen.
            if (request.isHtml() && StringUtils.isEmpty(request.getMessage()))
            {
              // This path marks the notification FAILED without setting lastTry or touching
              // retryCount.
              alerter.l7info(Lang.get("services.notification.cannot.send3"));
              notification.setState(STATE.FAILED);
              gr.save(notification);
              continue;
            }
            emailService.sendEmail(request);
          }
          catch (EmailServiceException ese)
          {
            alerter.error(ese);
            alerter.l7info("services.notification.cannot.send2", Utils.getDescription(ese));
            failed = true;
          }

          if (failed)
          {
            // With more than one notification stored and none ever SUCCEDED, a failure is final at
            // once; otherwise retries continue. Starting from retryCount 0, failures raise it to
            // 1, 2 and 3, and the fourth failure, seeing 3, marks it FAILED.
            if (!existsSuccessful && totalCount > 1)
            {
              // Single attempt when there are several notifications and none has been sent successfully yet.
              notification.setState(STATE.FAILED);
            }
            else if (notification.getRetryCount() == MAX_RETRY_COUNT)
            {
              notification.setState(STATE.FAILED);
            }
            else
            {
              notification.setRetryCount(notification.getRetryCount() + 1);
            }
          }
          else
          {
            notification.setState(STATE.SUCCEDED);
          }
          // lastTry is stamped for successes and failures alike, which starts the two-hour wait
          // before the next attempt.
          notification.setLastTry(DatetimeUtils.getCurrentDatetime());
          gr.save(notification);
        }
      }
    }
    catch (Throwable t)
    {
      alerter.error(t);
    }
  }

  /**
   * Construct a {@link SendEmailRequest} to be sent from the given {@link Notification}.
   */
  private SendEmailRequest constructRequest(Notification notification) throws Exception
  {
    return gr.readAndReturn(new ExecuteAndReturnClosure()
    {

      @Override
      public <T> T execute() throws Exception
      {
        // The notification was loaded outside this closure, so it is reattached to the read
        // session before the lazy attachments list is touched.
        Notification localNotification = gr.reattach(notification);
        List<MessageAttachmentInfo> attachments = null;
        if (localNotification.getAttachments() != null)
        {
          attachments = new ArrayList<MessageAttachmentInfo>(localNotification.getAttachments().size());
          for (NotificationAttachment na : localNotification.getAttachments())
          {
            File file = new File(na.getPath());
            // Each attachment is sent under the file's base name, and the kill flag is passed
            // through unchanged.
            attachments.add(new MessageAttachmentInfo(file, file.getName(), na.getKillFile()));
          }
        }
        SendEmailRequest request = new SendEmailRequest().setSubject(localNotification.getTitle())
          .setMessage(localNotification.getDescription()).setTo(localNotification.getRecipientList())
          .setAttachments(attachments);
        // This unboxes the Boolean, so a null useRichFormat would throw here and be caught by the
        // Throwable handler in sendPending.
        if (localNotification.getUseRichFormat())
        {
          String templatesFolder = "tomcat/webapp/default/templates/";
          request.useHtml(templatesFolder);
        }
        return (T) request;
      }
    });

  }

  /**
   * Remove all notifications older than 12 hours
   */
  private void removeObsolete()
  {
    try
    {
      // REMOVE NOTIFICATIONS AND THEIR ATTACHMENTS
      gr.write(() -> {
        // The cutoff is now minus 12 hours, for example 08:00 when it is 20:00. Notifications in
        // any state added at or before it are deleted, along with attachments added at or before
        // it.
        DateTime nowMinus12 = DatetimeUtils.getCurrentDatetime().minusHours(MAX_NOTIFICATION_TTL);
        messageNotificationDao.removeOlderThan(nowMinus12);
      });
    }
    catch (Throwable t)
    {
      alerter.error(t);
    }
  }
}
