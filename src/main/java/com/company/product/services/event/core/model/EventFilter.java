/*
 * Names the event fields that queries can filter on, maps each field name back to its constant,
 * and turns a filter value from text into the type of the matching field on Event. getByValue
 * reads a map built once when the enum loads. castValue looks up the field on Event by reflection
 * and picks a parser from the field's type.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum EventFilter implements BasicFilter {
    ID("id"), NAME("name"), TITLE("title"), DESCRIPTION("description"), SOURCE("source"),
    TYPE("type"), SEVERITY("severity"), JOBID("jobId"), DISMISSED("dismissed"), DISMISSIBLE("dismissible"), RPARAM("rParam"), LPARAM("lParam"), UPDATED("updated"), ADDED("added"), USER("triggeredByUserId"), JOBSCHEDULENAME("jobScheduleName"), INITIATEDBY("initiatedBy");

    private static Map<String, EventFilter> LOOKUP_MAP = new HashMap<>();

    private String field;

    static {
        for (EventFilter f : EventFilter.values()) {
            LOOKUP_MAP.put(f.getField(), f);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    EventFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getSubField() {
        return null;
    }


    /**
     * Matches the field string, not the constant name: "triggeredByUserId" gives USER, and unknown
     * text gives null.
     */
    public static EventFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Throws NoSuchFieldException when Event declares no field of that name. A Long rParam value
     * is a type name turned into its type UUID, and an Integer source value is a SOURCE constant
     * name stored as its ordinal. Other types fall through to SEVERITY parsing or to the raw
     * string.
     */
    public Object castValue(String value) throws NoSuchFieldException {
        Class c = Event.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, value);
        } else if (c.equals(Long.class)) {
            if ("rParam".equals(field)) {
                return InventoryTypeService.getTypeInfoFromTypeName(value).getTypeUuid();
            } else {
                return Long.valueOf(value);
            }
        } else if (c.equals(int.class)) {
            return Integer.valueOf(value);
        } else if (c.equals(Integer.class)) {
            if ("source".equals(field)) {
                return Enum.valueOf(EventConstants.SOURCE.class, value).ordinal();
            }
            return Integer.valueOf(value);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else if (c.equals(DateTime.class)) {
            return DateTime.parse(value);
        } else {
            if (LOOKUP_MAP.get(field) == SEVERITY) {
                return Enum.valueOf(PlatformEventConstants.SEVERITY.class, value);
            } else {
                return value;
            }
        }

    }
}
