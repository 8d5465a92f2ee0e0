/*
 * Filter fields for monitoring reports, each mapped to a field name, with no subfield. Lookup by
 * field name goes through a read-only map built once when the class loads. castValue converts only
 * the TYPE filter's value.
 */
package com.company.product.services.monitoring.metric.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportFilter implements BasicFilter {
	ID("id"),
	NAME("name"),
	TYPE("type"),
	GROUPNAME("groupName"),
	GROUP_ID("groupId");

	private String field;

	private static Map<String, MonitoringReportFilter> LOOKUP_MAP;

	MonitoringReportFilter(String field) {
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

	static {
		// Keys are the field strings, not constant names, so "groupName" finds GROUPNAME but
		// "GROUPNAME" finds nothing.
		LOOKUP_MAP = new HashMap<>();
		for (MonitoringReportFilter temp : values()) {
			LOOKUP_MAP.put(temp.getField(), temp);
		}
		LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
	}

	public static MonitoringReportFilter getByValue(String field) {
		// Returns null for any field name not in the map.
		return LOOKUP_MAP.get(field);
	}

	@Override
	public Object castValue(String o) throws NoSuchFieldException {
		if (MonitoringReportFilter.TYPE.getField().equals(field)) {
			// Converts a MONITORING_REPORT_TYPE constant name to its ordinal, so the third
			// constant's name gives 2. An unknown name throws IllegalArgumentException, and null
			// throws NullPointerException.
			return Enum.valueOf(ApiConstants.MONITORING_REPORT_TYPE.class, o).ordinal();
		} else {
			return o;
		}
	}
}
