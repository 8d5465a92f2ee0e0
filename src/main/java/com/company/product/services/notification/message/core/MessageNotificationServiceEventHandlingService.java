/*
 * Reacts to tenant lifecycle events and email delivery events for the notification service.
 * Enabling the master tenant schedules a periodic task that sends queued notifications. Email
 * failures and successes share two fields guarded by LOCK. Failures raise an alarm only after an
 * hour has passed since the first recorded failure, and the next success clears that timer and
 * dismisses the alarm if one was raised. Alarm calls run as the master system outside the lock.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.event.EventError310;
import com.company.product.services.notification.message.email.event.EmailCannotBeSentEvent;
import com.company.product.services.notification.message.email.event.EmailSentEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MessageNotificationServiceEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final Object LOCK = new Object();

    private DateTime firstEmailFailureDate = null;

    private boolean cannotSendAlarmCreated = false;

    @PostConstruct
    private void init() {
        // Registers this instance with the alerter. This runs after injection, so the alerter
        // field is already set.
        this.alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {

        // Only the master tenant gets the task, and enabling any other tenant schedules nothing
        // here.
        if (request.isMasterTenant()) {

            String name = Lang.get("services.notification.task.name");

            // The schedule is periodical with EveryType.MINUTE and interval 1, marked silent, and
            // the task runs as the master system account.
            this.taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                    (TaskClosure) factory -> this.messageNotificationService.sendQueuedNotifications()
            );
        }
    }

    @EventListener
    private void onEmailCannotBeSentEvent(EmailCannotBeSentEvent event) {

        // delay alarm 1 hour

        synchronized (LOCK) {
            // The first failure only starts the clock. For example, failures at 10:00 and 10:40
            // raise nothing, but a failure at 11:05 raises the alarm.
            if (this.firstEmailFailureDate == null) {
                this.firstEmailFailureDate = DateTime.now();
                return;
            } else if (this.firstEmailFailureDate.plusHours(1).isAfterNow()) {
                return;
            }

            // The first-failure timestamp is kept, so every later failure past the hour raises the
            // alarm again until a success arrives.
            this.cannotSendAlarmCreated = true;
        }

        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                MessageNotificationServiceEventHandlingService.this.alerter.alarmError(EventConstants.SOURCE.SETTINGS,
                        new EventError310(event.getReason())
                );
                return null;
            }
        }.runAsMasterSystemNoException();

    }

    @EventListener
    private void onEmailSentEvent(EmailSentEvent event) {

        synchronized (LOCK) {
            // Any success restarts the one-hour window, even when no alarm was raised.
            this.firstEmailFailureDate = null;

            if (!this.cannotSendAlarmCreated) {
                return;
            }

            // Reset before dismissing, so only the first success after an alarm dismisses the
            // EventError310 alarms.
            this.cannotSendAlarmCreated = false;
        }

        new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                MessageNotificationServiceEventHandlingService.this.alerter.dismissAlarmsWithName(EventError310.class);
                return null;
            }
        }.runAsMasterSystemNoException();

    }
    
}
