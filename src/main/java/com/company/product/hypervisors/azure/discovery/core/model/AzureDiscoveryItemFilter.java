/*
 * Names the AzureDiscoveryItem fields a listing can be filtered on and turns a filter value given
 * as text into the Java type of that field, found by reflection.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum AzureDiscoveryItemFilter implements BasicFilter {
    NAME("name", null),
    TYPE("type", null);

    private String field;
    private String subField;

    AzureDiscoveryItemFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getField() {
        return field;
    }

    public String getSubField() {
        return subField;
    }

    /**
     * Both constants have a null subField, so only the direct lookup runs for them. For example,
     * NAME resolves field name to String and the text comes back unchanged. getDeclaredField
     * throws NoSuchFieldException when the field is not declared on AzureDiscoveryItem itself.
     */
    public Object castValue(final String value) throws NoSuchFieldException {
        Class valueType;
        if (subField != null) {
            final Class fieldType = AzureDiscoveryItem.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(fieldType)) {
                // for list fields the sub field is looked up on the element type
                final ParameterizedType stringListType = (ParameterizedType) AzureDiscoveryItem.class.getDeclaredField(field).getGenericType();
                // Takes the first type argument of the list field's generic type as the element
                // class.
                valueType = (Class) stringListType.getActualTypeArguments()[0];
                valueType = valueType.getDeclaredField(subField).getType();
            } else {
                valueType = fieldType.getDeclaredField(subField).getType();
            }
        } else {
            valueType = AzureDiscoveryItem.class.getDeclaredField(field).getType();
        }
        // Enum.valueOf, Long.valueOf and Integer.valueOf throw on text that does not parse.
        // Boolean.valueOf gives false for anything but "true" in any letter case. Any other type,
        // String included, gets the text as is.
        if (Enum.class.isAssignableFrom(valueType)) {
            return Enum.valueOf(valueType, value);
        } else if (valueType.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (valueType.equals(int.class) || valueType.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (valueType.equals(boolean.class) || valueType.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
