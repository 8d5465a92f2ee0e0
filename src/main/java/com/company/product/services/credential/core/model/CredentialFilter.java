/*
 * Names the Credential fields that a query may filter on and uses reflection to turn a filter
 * value from text into the field's Java type. castValue looks up the declared type of the target
 * field. When a subfield is set, it follows that subfield through a List element type or through a
 * nested class. It then parses enums, Long, int or Integer and boolean or Boolean values, and
 * returns any other type as the original string.
 */
package com.company.product.services.credential.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum CredentialFilter implements BasicFilter {

    /**
     * None of these constants sets a subfield, so castValue reads each type straight from
     * Credential.
     */
    ID("id", null), USERNAME("username", null), TYPE("type", null),;

    CredentialFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    private String field;

    private String subField;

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
        Class c;
        if (subField != null) {
            Class alienClazz = Credential.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) Credential.class.getDeclaredField(field).getGenericType();
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();

            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = Credential.class.getDeclaredField(field).getType();
        }

        // Example: TYPE with "PRIVATE_KEY" yields that enum constant, and ID with "42" yields Long
        // 42; an unknown name or non-numeric text throws from valueOf.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, value);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        }

        return value;
    }
}
