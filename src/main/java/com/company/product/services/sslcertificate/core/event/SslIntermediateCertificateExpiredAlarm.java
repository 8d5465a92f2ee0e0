/*
 * Alarm event for an intermediate certificate whose end date has passed. It is built like the
 * server certificate expired alarm but has its own uuid, id and message keys.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * An alarm raised when the ssl intermediate certificate has expired.
 */
@EventObject(
    uuid = "2989C23D6C724353AA5A0C254381670F",
    id = "ict42",
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING}
)
public class SslIntermediateCertificateExpiredAlarm extends AbstractEvent {

  public SslIntermediateCertificateExpiredAlarm(DateTime notAfter) {
    // Only the title is parameterised, with the FORMAT7 pattern and notAfter; the description key
    // takes no arguments.
    setL7Title("notification.ict42.title", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
    setL7Description("notification.ict42.text");
  }
}
