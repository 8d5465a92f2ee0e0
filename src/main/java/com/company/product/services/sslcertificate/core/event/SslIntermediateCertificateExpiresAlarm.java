/*
 * Alarm event for an intermediate certificate nearing its end date. The annotation keeps it
 * non-transient, dismissible and non-unique, with INFO, ERROR and WARNING severities.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * An alarm raised when the ssl intermediate certificate is close to expire.
 */
@EventObject(
    uuid = "DF0AAA32004447A0961FF65E79F2FEF8",
    id = "ict41",
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING}
)
public class SslIntermediateCertificateExpiresAlarm extends AbstractEvent {
  public SslIntermediateCertificateExpiresAlarm(DateTime notAfter) {
    // The title gets notAfter as epoch milliseconds in a string, so a null notAfter fails here.
    // The description carries the FORMAT7 pattern and the date itself.
    setL7Title("notification.ict41.title", String.valueOf(notAfter.getMillis()));
    setL7Description("notification.ict41.text", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
  }
}
