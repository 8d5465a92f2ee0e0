/*
 * Maps the filter field names that callers send to alert template enum constants, and turns raw
 * string filter values into typed query values. getByValue finds a constant in a map built once
 * when the class loads, and castValue converts the value for that constant's field.
 */
package com.company.product.services.monitoring.alert.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum AlertTemplateFilter implements BasicFilter {

  ID("id"),
  NAME("name"),
  SOURCE_NAME("sourceName"),
  STATE("state"),
  SEVERITY("severity"),
  ADDED("added"),
  UPDATED("updated");

  private static Map<String, AlertTemplateFilter> LOOKUP_MAP = new HashMap<String, AlertTemplateFilter>();

  static {
    for (AlertTemplateFilter filter : AlertTemplateFilter.values()) {
      LOOKUP_MAP.put(filter.getField(), filter);
    }
    // The map is keyed by field string; an unknown field name makes getByValue return null.
    LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
  }

  private String field;

  private AlertTemplateFilter(String field) {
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

  public static AlertTemplateFilter getByValue(String field) {
    return LOOKUP_MAP.get(field);
  }

  public Object castValue(String value) {
    if (STATE.getField().equals(field)) {
      // State becomes true only when the value equals the text of ENABLED; any other text,
      // including a different letter case, gives false.
      return value.equals(ApiConstants.MONITORING_ALERT_STATE.ENABLED.toString());
    }
    if (SEVERITY.getField().equals(field)) {
      // Severity becomes the ordinal of the MONITORING_ALERT_SEVERITY constant with that exact
      // name; an unknown name makes Enum.valueOf throw IllegalArgumentException.
      return Enum.valueOf(ApiConstants.MONITORING_ALERT_SEVERITY.class, value).ordinal();
    }
    if (ADDED.getField().equals(field) || UPDATED.getField().equals(field)) {
      // Both timestamps are parsed by Joda's DateTime.parse; other fields stay as strings.
      return DateTime.parse(value);
    }
    return value;
  }

}
