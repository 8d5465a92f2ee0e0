/*
 * Holds an alarm event, an alert string and a reason text, all set once in the constructor.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;

public class ErrorInfoResponse {

  private BasicEvent alarm;
  private String alert;
  private String reasonText;

  public ErrorInfoResponse(BasicEvent alarm, String alert, String reasonText) {
    this.alarm = alarm;
    this.alert = alert;
    this.reasonText = reasonText;
  }

  public BasicEvent getAlarm() {
    return alarm;
  }

  public String getAlert() {
    return alert;
  }

  /**
   * Returns an empty string when there is no alarm; otherwise the alarm is cast to AbstractEvent
   * to read its description, so any other BasicEvent type would throw ClassCastException.
   */
  public String getAlarmDescription() {
    return alarm == null ? "" : ((AbstractEvent) alarm).getDescription();
  }

  public String getReasonText() {
    return reasonText;
  }
}
