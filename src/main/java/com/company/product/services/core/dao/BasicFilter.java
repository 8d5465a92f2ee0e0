package com.company.product.services.core.dao;

/**
 * A field of an entity that the UI may filter or sort a list by. {@link FilterUtils} turns the
 * criteria of a request into a {@link Filter} through these constants.
 */
public interface BasicFilter {
    /**
     * Property of the entity (or, with a sub field, the association holding it).
     */
    String getField();

    /**
     * Property of the associated entity, or null.
     */
    String getSubField();

    /**
     * Converts a value given as text into the type of the property.
     */
    Object castValue(String value) throws NoSuchFieldException;
}
