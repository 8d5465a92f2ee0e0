/*
 * Holds one condition of a filter as a property name, an operator and its values, or, for AND and
 * OR, a list of child conditions that nest to any depth. The static create methods build a
 * condition and spread a collection or array value into one value per element. The fluent setters
 * return the same instance, so a condition can be built in a single expression. setValues and
 * setCriteria copy their argument, while getValues and getCriteria hand out the live lists.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One condition of a {@link Filter}: a property compared with its values, or (AND, OR) a group of
 * conditions.
 */
public class FilterCriterion {

    public enum TYPE {
        EQ, NEQ, IEQ, INEQ, GT, GTE, LT, LTE, IN, NIN, NULL, NOT_NULL,
        LIKE, ILIKE, INOTLIKE, ISTARTWITH, IENDWITH, BETWEEN, AND, OR;

        /**
         * Only AND and OR use the child criteria; every other type uses the name and the values.
         */
        public boolean isGroup() {
            return this == AND || this == OR;
        }
    }

    private String name;
    private TYPE type;
    /**
     * Starts empty, so getValue gives null and a caller can add to it without a null check.
     */
    private List<Object> values = new ArrayList<>();
    private List<FilterCriterion> criteria = new ArrayList<>();

    public static FilterCriterion create(String name, TYPE type) {
        return new FilterCriterion().setName(name).setType(type);
    }

    /**
     * A collection (or array) value gives one value per element, as IN, NIN and BETWEEN need.
     */
    public static FilterCriterion create(String name, TYPE type, Object value) {
        FilterCriterion criterion = create(name, type);
        // An int[] or other primitive array is not an Object[], so it is stored as one single
        // value.
        if (value instanceof Collection) {
            criterion.values.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            criterion.values.addAll(Arrays.asList((Object[]) value));
        } else {
            // A null value is stored as one null element, so the list is [null] and not empty.
            criterion.values.add(value);
        }
        return criterion;
    }

    /**
     * Name of a property reached through a joined association.
     */
    public static String alias(String alias, String property) {
        // For example alias("owner", "name") gives "owner.name".
        return alias + "." + property;
    }

    public String getName() {
        return name;
    }

    public FilterCriterion setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public FilterCriterion setType(TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * The first value, or null.
     */
    public Object getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public FilterCriterion setValue(Object value) {
        // Replaces the whole list with a new one holding only this value, even when the value is
        // null.
        this.values = new ArrayList<>(Collections.singletonList(value));
        return this;
    }

    public List<Object> getValues() {
        return values;
    }

    public FilterCriterion setValues(List<?> values) {
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
        return this;
    }

    public List<FilterCriterion> getCriteria() {
        return criteria;
    }

    public FilterCriterion setCriteria(List<FilterCriterion> criteria) {
        this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(criteria);
        return this;
    }

    @Override
    public String toString() {
        // Gives "OR[...]" for a group and, for example, "age GTE [18]" for a leaf.
        return type != null && type.isGroup() ? type + criteria.toString() : name + " " + type + " " + values;
    }
}
