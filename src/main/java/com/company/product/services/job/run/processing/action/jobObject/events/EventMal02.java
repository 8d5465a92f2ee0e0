/*
 * Builds a warning or error job event about a scanned backup disk and implements CustomInfoAware,
 * so a scan log travels with the event as a byte payload. The constructor sets the job link when a
 * job is given, then a title and text, and last the serialized log.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;

import java.nio.charset.StandardCharsets;

@EventObject(uuid = "4302441212F84C13BC117D3293A3BCA7",
  id = "mal02",
  supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventMal02 extends AbstractJobEvent implements CustomInfoAware {
  // This constant holds the same string as the id given in the annotation.
  public static final String MAL_02 = "mal02";

  // This field holds the UTF-8 bytes of the scan log's serialized text. The setter stores the
  // given array reference as is and the getter returns that same reference.
  private byte[] customInfo;

  public EventMal02(
    Job job,
    String backupName,
    String message,
    String diskName,
    ScanDiskResponse.ScanLog scanLog) {
    if (job != null) {
      setJobInfo(EventJobInfo.create(job.getId()));
    }
    setL7Title("notification.error.mal02.title", backupName);
    // The third text argument is a fixed scan-log link constant, not a value taken from the
    // response.
    setL7Description("notification.error.mal02.text", message, diskName, ScanServerServiceConstants.LINK_SCAN_LOG);
    // serialize turns the log into a string, which is then encoded as UTF-8 bytes. This step runs
    // on every construction, including when job is null.
    setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
  }

  public byte[] getCustomInfo() {
    return customInfo;
  }

  public void setCustomInfo(byte[] customInfo) {
    this.customInfo = customInfo;
  }
}
