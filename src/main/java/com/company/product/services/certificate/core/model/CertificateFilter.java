/*
 * Filter keys for certificate lookups. Each constant names a field and an optional subfield, and
 * castValue turns a string filter value into that field's Java type, found by reflection on
 * Credential.
 */
package com.company.product.services.certificate.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.credential.core.model.Credential;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum CertificateFilter implements BasicFilter {
    /**
     * Both constants have a null subField, so castValue takes the plain-field branch for them.
     */
    ID("id", null),
    NAME("name", null);

    private String field;
    private String subField;

    CertificateFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getSubField() {
        return subField;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Object castValue(String value) throws NoSuchFieldException {
        Class fieldType;
        if (subField != null) {
            // When the field is a List, the subfield is looked up on the list's element type;
            // otherwise it is looked up on the field's own type.
            Class alienClazz = Credential.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) Credential.class.getDeclaredField(field).getGenericType();
                fieldType = (Class) stringListType.getActualTypeArguments()[0];
                fieldType = fieldType.getDeclaredField(subField).getType();
            } else {
                fieldType = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            // Throws NoSuchFieldException when Credential declares no field of this name.
            fieldType = Credential.class.getDeclaredField(field).getType();
        }

        // Example: a Long field with "42" yields 42L. An enum value must match a constant name
        // exactly, or Enum.valueOf throws, and types not listed return the string unchanged.
        if (Enum.class.isAssignableFrom(fieldType)) {
            return Enum.valueOf(fieldType, value);
        } else if (fieldType.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else {
            return value;
        }
    }

}
