/*
 * At startup it loads timezone entries from a JSON classpath resource, keeps the raw text for
 * getRawTimezoneList and indexes the entries by value in file order. detectTimezone matches the
 * JVM default zone against these entries. It tries an exact ID first, then the first entry with
 * the same raw offset, checking hemisphere where the entry asks for it. If nothing matches, it
 * warns and falls back to "PST", which is also the fixed answer of getDefaultTimezone.
 */
package com.company.product.services.i18n.core;

import com.company.product.services.i18n.core.model.TimezoneInfo;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TimezoneManagementService implements TimezoneMultitenancyServiceAware {

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  /**
   * Keyed by each entry's value. LinkedHashMap keeps file order, and the offset fallback relies on
   * that order to pick the first match.
   */
  private Map<String, TimezoneInfo> timezoneInfoMap;

  private String rawTimezoneList;

  private final static String SOUTHERN_HEMISPHERE = "s";
  private final static String NORTHERN_HEMISPHERE = "n";

  /**
   * Any failure is only printed: if reading fails both fields stay null, and if parsing fails only
   * the map does.
   */
  @PostConstruct
  private void init() {
    try {
      String path = "classpath:misc/timezones.json";
      rawTimezoneList = IOUtils.toString(URI.create(path), StandardCharsets.UTF_8);

      List<TimezoneInfo> timezoneInfoList = SerializationUtils.getSharedGsonInstance().fromJson(rawTimezoneList,
        new TypeToken<ArrayList<TimezoneInfo>>() {
        }.getType());
      timezoneInfoMap = new LinkedHashMap<>();
      for (TimezoneInfo timezoneInfo : timezoneInfoList) {
        // When two entries share a value, the later one replaces the earlier, but the key keeps
        // its first position in iteration order.
        timezoneInfoMap.put(timezoneInfo.getValue(), timezoneInfo);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public String detectTimezone() {

    TimeZone defaultTimezone = TimeZone.getDefault();
    TimezoneInfo timezoneInfo = timezoneInfoMap.get(defaultTimezone.getID());

    if (timezoneInfo != null) {
      return timezoneInfo.getValue();
    } else {
      // No exact id match: pick the first entry with the same raw offset (and hemisphere, if required)
      String hemisphere = detectHemisphere(defaultTimezone);
      for (TimezoneInfo info : timezoneInfoMap.values()) {
        // rawOffset is in hours and may be fractional: 5.5 becomes 5.5 × 3,600,000 = 19,800,000
        // ms. This is compared with the zone's standard offset, which excludes daylight saving.
        int offset = (int) (info.getRawOffset() * DateTimeConstants.MILLIS_PER_HOUR);
        if (offset != defaultTimezone.getRawOffset()) {
          continue;
        } else if (!info.isCheckHemisphere()) {
          timezoneInfo = info;
          break;
        } else {
          // A null hemisphere, meaning the zone has no seasonal shift, never satisfies an entry
          // that requires a hemisphere check.
          if (hemisphere != null && hemisphere.equalsIgnoreCase(info.getHemisphere())) {
            timezoneInfo = info;
            break;
          }
        }
      }
      if (timezoneInfo == null) {
        alerter.l7warn("services.timezone.cannot.detect", "PST");
      }
    }
    return timezoneInfo == null ? "PST" : timezoneInfo.getValue();
  }

  private String detectHemisphere(TimeZone defaultTimezone) {
    // Compares offsets at the start of January 1 and July 1 this year. January +11h against July
    // +10h gives "s", the reverse gives "n", and equal offsets give null.
    DateTime now = DateTime.now();
    int januaryOffset = defaultTimezone.getOffset(now.withMonthOfYear(DateTimeConstants.JANUARY).withDayOfMonth(1).withTimeAtStartOfDay().getMillis());
    int julyOffset = defaultTimezone.getOffset(now.withMonthOfYear(DateTimeConstants.JULY).withDayOfMonth(1).withTimeAtStartOfDay().getMillis());
    String hemisphere = januaryOffset == julyOffset ? null : (januaryOffset > julyOffset ? SOUTHERN_HEMISPHERE : NORTHERN_HEMISPHERE);
    return hemisphere;
  }

  @Override
  public String getRawTimezoneList() {
    return rawTimezoneList;
  }

  @Override
  public String getDefaultTimezone() {
    // Constant, independent of what detectTimezone finds.
    return "PST";
  }
}
