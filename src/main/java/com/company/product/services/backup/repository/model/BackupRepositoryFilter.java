/*
 * Enum of the repository fields a list can be filtered or sorted by; each constant names a field
 * of BackupRepository and has no subfield.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.dao.BasicFilter;

/**
 * Fields a repository list may be filtered or sorted by; castValue converts a raw string to the
 * field's type in BackupRepository.
 */
public enum BackupRepositoryFilter implements BasicFilter {
    ID("id"),
    NAME("name");

    private String field;

    BackupRepositoryFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(String value) throws NoSuchFieldException {
        // Reflects on the field declared in BackupRepository itself; a field inherited from a
        // superclass raises NoSuchFieldException. For example, ID looks up field "id", and if that
        // field is Long, "42" becomes 42L.
        Class type = BackupRepository.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(type)) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a constant;
            // types other than enum, Long and Boolean get the raw string back.
            return Enum.valueOf(type, value);
        } else if (type.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (type.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
