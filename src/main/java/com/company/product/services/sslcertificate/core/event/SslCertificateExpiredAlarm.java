/*
 * Alarm event for a certificate whose end date has passed. @EventObject gives it a fixed uuid and
 * id, makes it non-transient, dismissible and non-unique, and allows INFO, ERROR and WARNING
 * severities.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * An alarm raised when the ssl certificate has expired.
 */
@EventObject(
    uuid = "EE7B8FD6F0DD407183397C3EED93A842",
    id = "ict39",
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING}
)
public class SslCertificateExpiredAlarm extends AbstractEvent {

  public SslCertificateExpiredAlarm(DateTime notAfter) {
    // The title key takes the FORMAT7 date pattern and notAfter as arguments, while the
    // description key takes none.
    setL7Title("notification.ict39.title", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
    setL7Description("notification.ict39.text");
  }
}
