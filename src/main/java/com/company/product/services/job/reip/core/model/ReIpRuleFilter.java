/*
 * Names the ReIpRule fields that can be filtered on and turns a filter's string value into the
 * Java type of that field. castValue finds the type by reflection, optionally following a
 * sub-field into a nested or list element type, then parses Long, Integer or Boolean and returns
 * anything else as the raw string.
 */
package com.company.product.services.job.reip.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum ReIpRuleFilter implements BasicFilter {
    ID("id", null),
    SOURCE_IP("sourceIp", null),
    TARGET_IP("targetIp", null);
    
    private String field;
    private String subField;

    ReIpRuleFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    /**
     * Example: ID targets the Long field id, so "42" becomes 42L; SOURCE_IP targets a String, so
     * the text comes back unchanged. Unknown field names throw NoSuchFieldException, and
     * non-numeric text for ID throws NumberFormatException.
     */
    public Object castValue(String value) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            Class alienClazz = ReIpRule.class.getDeclaredField(field).getType();
            // For a List field the element type is read from the generic type argument, because
            // getType yields only List.
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) ReIpRule.class.getDeclaredField(field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = ReIpRule.class.getDeclaredField(field).getType();
        }
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, value);
        }
        if (c.equals(Long.class)) return Long.valueOf(value);
        else if (c.equals(int.class) || c.equals(Integer.class)) return Integer.valueOf(value);
        else if (c.equals(boolean.class) || c.equals(Boolean.class)) return Boolean.valueOf(value);
        else return value;
    }
}
