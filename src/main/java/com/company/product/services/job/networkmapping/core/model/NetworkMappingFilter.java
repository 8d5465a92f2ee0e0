/*
 * Filter keys for NetworkMapping queries. Each constant names an entity field plus an optional
 * subfield, and castValue turns a filter's string value into that field's Java type by reflection.
 */
package com.company.product.services.job.networkmapping.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum NetworkMappingFilter implements BasicFilter
{
    /**
     * The field strings must equal NetworkMapping field names, or castValue throws
     * NoSuchFieldException.
     */
    ID("id", null),
    HV_TYPE("hvType", null);

    private String field;
    private String subField;

    NetworkMappingFilter(String field, String subField)
    {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getSubField()
    {
        return subField;
    }

    @Override
    public String getField()
    {
        return field;
    }

    @Override
    public Object castValue(String o)
            throws NoSuchFieldException
    {
        Class c;
        // With a subfield, the subfield is looked up in the field's own type, or, for a List
        // field, in its element type taken from the generic signature. Both constants here have a
        // null subfield, so they take the direct path.
        if (this.subField != null) {
            Class alienClazz = NetworkMapping.class.getDeclaredField(this.field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) NetworkMapping.class.getDeclaredField(this.field).getGenericType();
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(this.subField).getType();
            } else {
                c = alienClazz.getDeclaredField(this.subField).getType();
            }
        } else {
            c = NetworkMapping.class.getDeclaredField(this.field).getType();
        }
        // For example, ID resolves to Long, so "42" becomes 42L and "abc" throws
        // NumberFormatException. An enum type needs the exact constant name, booleans are true
        // only for "true" in any letter case, and any other type gets the string back unchanged.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }
        return o;
    }
}
