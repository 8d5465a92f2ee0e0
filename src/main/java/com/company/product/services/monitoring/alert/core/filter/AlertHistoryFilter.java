/*
 * Maps the filter field names that callers send to enum constants, and turns raw string filter
 * values into the typed values the query needs. getByValue finds a constant in a map built once
 * when the class loads, and castValue then converts the value for that constant's field.
 */
package com.company.product.services.monitoring.alert.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum AlertHistoryFilter implements BasicFilter {

  ID("id"),
  NAME("name"),
  SOURCENAME("sourceName"),
  DESCRIPTION("description"),
  SEVERITY("severity"),
  TRIGGERED("triggered");

  private static Map<String, AlertHistoryFilter> LOOKUP_MAP = new HashMap<String, AlertHistoryFilter>();

  static {
    for (AlertHistoryFilter filter : AlertHistoryFilter.values()) {
      LOOKUP_MAP.put(filter.getField(), filter);
    }
    // The map is keyed by field string, so a field name with no constant makes getByValue return
    // null.
    LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
  }

  private String field;

  private AlertHistoryFilter(String field) {
    this.field = field;
  }

  @Override
  public String getField() {
    return field;
  }

  @Override
  public String getSubField() {
    return null;
  }

  public static AlertHistoryFilter getByValue(String field) {
    return LOOKUP_MAP.get(field);
  }

  public Object castValue(String value) {
    // Severity becomes the ordinal of the MONITORING_ALERT_SEVERITY constant with that exact name;
    // a name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
    if (SEVERITY.getField().equals(field)) {
      return Enum.valueOf(ApiConstants.MONITORING_ALERT_SEVERITY.class, value).ordinal();
    }
    if (TRIGGERED.getField().equals(field)) {
      // Joda's DateTime.parse reads the triggered value as an ISO date-time; every other field
      // passes through as the original string.
      return DateTime.parse(value);
    }
    return value;
  }

}
