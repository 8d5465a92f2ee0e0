/*
 * Enumerates the ADDomain fields that can be filtered on, maps a field name back to its constant,
 * and turns a filter value given as text into the type of the matching ADDomain field.
 */
package com.company.product.services.security.ad.addomain.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum ADDomainFilter implements BasicFilter {
    NAME("name"),
    DOMAINNAME("domainName"),
    USERNAME("userName"),
    STATE("state"),
    PREFERREDDC("preferredDc"),
    INTEGRATEDGROUPS("integratedGroups"),
    REFRESHINMINUTES("refreshInMinutes")
    ;

    /**
     * Filled in the static block, which runs after every constant exists, keyed by field name and
     * then made read-only.
     */
    private static Map<String, ADDomainFilter> LOOKUP_MAP = new HashMap<>();
    static {
        for (ADDomainFilter val : ADDomainFilter.values()) {
            LOOKUP_MAP.put(val.getField(), val);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    };

    private String field;

    ADDomainFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getSubField() {
        return null;
    }

    /**
     * Returns null for a name that no constant uses; the match is case-sensitive.
     */
    public static ADDomainFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Looks up the ADDomain field by reflection and converts by its declared type: for
     * REFRESHINMINUTES the type is int, so "15" becomes Integer 15; for STATE, "DISABLED" becomes
     * ADDomain.STATE.DISABLED; String fields return the text unchanged. Unparsable text throws
     * from the parser, such as NumberFormatException.
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Field f = ADDomain.class.getDeclaredField(field);
        Class c = f.getType();
        if(Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if(c.equals(int.class)) {
            return Integer.valueOf(o);
        } else if(c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if(c.equals(boolean.class)) {
            return Boolean.valueOf(o);
        } else if(c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else if(c.equals(DateTime.class)) {
            return DateTime.parse(o);
        } else if(LOOKUP_MAP.get(field) == STATE) {
            return Enum.valueOf(ADDomain.STATE.class, o);
        } else {
            return o;
        }
    }
}
