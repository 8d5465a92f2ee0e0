/*
 * Filter keys for discovery item queries, each naming a field of S3CompatibleDiscoveryItem and
 * optionally a field inside that field's type. castValue uses reflection to turn a raw string
 * filter value into the Java type of the targeted field, so the comparison value matches the
 * column type.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Filters for discovery items.
 */
public enum S3CompatibleDiscoveryItemFilter implements BasicFilter {

    /**
     * A null subField means the value targets the named field directly.
     */
    NAME("name", null),
    TYPE("type", null),
    STATE("stateInfo", "status");

    private final String field;
    private final String subField;

    S3CompatibleDiscoveryItemFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object castValue(String value) throws NoSuchFieldException {

        Class type;

        // With a subField, the lookup moves into the field's class, or into the list's element
        // type when the field is a List, and reads the subField's declared type there.
        // getDeclaredField sees only fields declared on that exact class.
        if (subField != null) {
            Class alienClazz = S3CompatibleDiscoveryItem.class.getDeclaredField(field).getType();

            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType =
                        (ParameterizedType) S3CompatibleDiscoveryItem.class.getDeclaredField(field).getGenericType();
                type = (Class) stringListType.getActualTypeArguments()[0];
                type = type.getDeclaredField(subField).getType();
            } else {
                type = alienClazz.getDeclaredField(subField).getType();
            }

        } else {
            type = S3CompatibleDiscoveryItem.class.getDeclaredField(field).getType();
        }

        // Enum names must match exactly or Enum.valueOf throws IllegalArgumentException. Long and
        // Integer parsing throws NumberFormatException on non-numeric text. Boolean.valueOf yields
        // false for anything except true in any letter case. Other types, such as String for NAME,
        // return the value unchanged.
        if (Enum.class.isAssignableFrom(type)) {
            return Enum.valueOf(type, value);
        } else if (type.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else {
            return value;
        }
    }

    @Override
    public String getField() {
        return field;
    }

    public String getSubField() {
        return subField;
    }

}
