/*
 * Alarm event for a certificate nearing its end date, declared with the same non-transient,
 * dismissible, non-unique settings and severities as the expired alarm, but with its own uuid and
 * id.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * An alarm raised when the ssl certificate is close to expire.
 */
@EventObject(
    uuid = "B366B3688BEF41A183951D488D695E5F",
    id = "ict40",
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING}
)
public class SslCertificateExpiresAlarm extends AbstractEvent {
  public SslCertificateExpiresAlarm(DateTime notAfter) {
    // Unlike the expired alarm, the title gets notAfter as epoch milliseconds in a string, so
    // notAfter must not be null here. The formatted date moves to the description, which takes the
    // FORMAT7 pattern and notAfter.
    setL7Title("notification.ict40.title", String.valueOf(notAfter.getMillis()));
    setL7Description("notification.ict40.text", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
  }
}
