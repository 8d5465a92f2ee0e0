/*
 * Maps each filter constant to a BackupObject field, optionally with a field of that field's type,
 * and converts a string filter value to that field's Java type by reflection. castValue resolves
 * the target class first. It then parses the string as an enum constant, Long, Integer or Boolean,
 * and returns a value of any other type as the original string.
 */
package com.company.product.services.backup.object.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum BackupObjectFilter implements BasicFilter {
    ID("id", null),
    NAME("name", null),
    JOB_NAME("jobName", null),
    REPOSITORY_ID("repository", "id"),
    IS_CHILD("isChild", null),
    CHILD_BACKUP_OBJECT_UUIDS("childBackupObjectUuids", null);

    private String field;
    private String subField;

    BackupObjectFilter(String field, String subField) {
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
     * getDeclaredField sees only fields declared on that exact class, so an unknown name throws
     * NoSuchFieldException. For REPOSITORY_ID the type comes from the id field of the repository
     * field's class.
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            Class alienClazz = BackupObject.class.getDeclaredField(field).getType();
            // For a List field, the element class is read from its generic type argument before
            // the sub-field is looked up.
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = BackupObject.class.getDeclaredField(field).getType();
        }
        // Parsing failures propagate: an unknown enum name throws IllegalArgumentException, and a
        // non-numeric Long or Integer throws NumberFormatException. Boolean.valueOf returns false
        // for anything but "true" in any case, e.g. "yes" gives false.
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
