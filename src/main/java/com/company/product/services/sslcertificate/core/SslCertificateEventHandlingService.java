/*
 * Runs a daily check of the server SSL certificate and its intermediate certificate and turns
 * their remaining lifetime into alarms. When the master tenant is enabled, a silent periodical
 * schedule is queued through queueUnique under a localized task name and the system account. Each
 * run reads both certificates through SslCertificateService, computes the days left, and either
 * raises an expired alarm, raises an expiring alarm on listed warning days, or dismisses stale
 * alarms once the certificate is outside the warning window. Alarms go to the alerter chosen by
 * the AlerterIct qualifier, with which this instance's listeners are also registered after
 * construction.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SslCertificateEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SslCertificateService sslCertificateService;

    /**
     * Registers this instance's event listeners with the alerter.
     */
    @PostConstruct
    private void init() {

        alerter.addListenersForInstance(this);
    }

    /**
     * Method to check whether SSL Certificate has been expired or is going to
     * expire.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {

        // Only the master tenant schedules the check; enabling other tenants does nothing here.
        if(request.isMasterTenant()) {

            String nameCheckCertExpires = Lang.get("sslcertificate.task.check.certificate.expires");

            // Period of one day; beSilent is applied to the created schedule before it is queued.
            Schedule scheduleCheckCertExpires = Schedule.createPeriodical(
                UUID.randomUUID(), nameCheckCertExpires,
                ScheduleConstants.EveryType.DAY, 1, null).beSilent();

            taskExecutorService.queueUnique(
                nameCheckCertExpires, BasicAccountInfo.createSystem(),
                scheduleCheckCertExpires, (TaskClosure) factory -> {

                    try {
                        GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
                        DateTime notAfter = response.getNotAfter();

                        // The +1 shifts the raw day difference: -1 becomes 0 and takes the expired
                        // branch, while 0 becomes 1 and counts as one day left.
                        long expireDays = DatetimeUtils.getDateDifferenceDays(
                            DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1;
                        if(expireDays <= 0) {
                            // Dismissing the earlier alarm of this class before raising a new one
                            // keeps one current alarm instead of one per daily run.
                            alerter.dismissAlarmsWithName(SslCertificateExpiredAlarm.class);

                            alerter.alarmError(
                                EventConstants.SOURCE.ICT,
                                new SslCertificateExpiredAlarm(notAfter));
                        } else if(expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get(0)) {
                            // Element 0 of the warning list acts as the window size; inside it an
                            // alarm fires only on days that are in the list, so a list starting
                            // with 30 that also holds 7 alarms at 30 and 7 days out but not at 8.
                            if(CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains(expireDays)) {
                                alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class);

                                alerter.alarmError(
                                    EventConstants.SOURCE.ICT,
                                    new SslCertificateExpiresAlarm(notAfter));
                            }
                        } else {
                            // Beyond the window both the expiring and the expired alarm are
                            // cleared, which covers a certificate replaced by one with a longer
                            // lifetime.
                            alerter.dismissAlarmsWithName(
                                SslCertificateExpiresAlarm.class, SslCertificateExpiredAlarm.class);
                        }

                        //process intermediate cert
                        response = sslCertificateService.getCurrentSslIntermediateCertificate();
                        // Null means no intermediate certificate was found; its checks are skipped
                        // and any earlier intermediate alarm is left as is.
                        if(response != null) {
                            notAfter = response.getNotAfter();

                            // Same day arithmetic and branches as for the server certificate,
                            // using the intermediate alarm classes.
                            expireDays = DatetimeUtils.getDateDifferenceDays(
                                DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1;
                            if(expireDays <= 0) {
                                alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiredAlarm.class);

                                alerter.alarmError(
                                    EventConstants.SOURCE.ICT,
                                    new SslIntermediateCertificateExpiredAlarm(notAfter));
                            } else if(expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get(0)) {
                                if(CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains(expireDays)) {
                                    alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiresAlarm.class);

                                    alerter.alarmError(
                                        EventConstants.SOURCE.ICT,
                                        new SslIntermediateCertificateExpiresAlarm(notAfter));
                                }
                            } else {
                                alerter.dismissAlarmsWithName(
                                    SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class);
                            }
                        }
                    } catch(SslCertificateServiceException e) {
                        // A read failure of either certificate is reported as an error and ends
                        // this run; alarm changes already made for the server certificate stay in
                        // effect.
                        alerter.error(e);
                    }
                });
        }
    }
}
