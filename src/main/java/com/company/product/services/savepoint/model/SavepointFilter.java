/*
 * Maps each filter key to a Savepoint field and turns a raw string filter value into the Java type
 * of that field. castValue looks up the target field's type by reflection, reading a nested
 * sub-field when one is set. It then converts the value to an enum constant, Long, Integer or
 * Boolean, or returns the string unchanged.
 */
package com.company.product.services.savepoint.model;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum SavepointFilter implements BasicFilter {
    /**
     * Every constant passes a null sub-field, so castValue for any of them reads the type of the
     * named field declared directly on Savepoint.
     */
    NAME("name", null), DATE("created", null), BO_ID("backupObjectSavepointId", null);

    private String field;
    private String subField;

    SavepointFilter(String field, String subField) {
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

    /**
     * getDeclaredField sees only fields declared on the class itself, not inherited ones, so an
     * unknown or inherited name raises NoSuchFieldException. For an enum type, Enum.valueOf throws
     * IllegalArgumentException when the name matches no constant.
     */
    @Override
    public Object castValue(String value) throws NoSuchFieldException {
        Class type;
        // With a sub-field, the named field is treated as a container: for a List the generic
        // element type is taken, otherwise the field's own class, and the sub-field's type is read
        // from it.
        if (subField != null) {
            Class alienClazz = Savepoint.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                type = (Class) stringListType.getActualTypeArguments()[0];
                type = type.getDeclaredField(subField).getType();
            } else {
                type = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            type = Savepoint.class.getDeclaredField(field).getType();
        }
        if (Enum.class.isAssignableFrom(type)) {
            return Enum.valueOf(type, value);
        } else if (type.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
