/*
 * Models one filter condition as a field name, an operator type and either a single value or a
 * list of values. For AND and OR it instead holds a nested list of conditions. create sets the
 * name and type, and setValue sets the single value.
 */
package com.company.product.ui.api.filter;

import java.util.List;

/**
 * One condition of a {@link DataFilter}: a field compared with a value or values, or an AND/OR
 * group of conditions.
 */
public class DataFilterCriterion {

    public enum TYPE {
        EQ,
        IEQ,
        NEQ,
        INEQ,
        GT,
        GTE,
        LT,
        LTE,
        IN,
        NIN,
        NULL,
        NOT_NULL,
        LIKE,
        ILIKE,
        ISTARTWITH,
        IENDWITH,
        INOTLIKE,
        BETWEEN,
        AND,
        OR
    }

    private String name;
    private TYPE type;
    private String value;
    private List<String> values;
    /**
     * The conditions of an AND/OR group, null for a single condition.
     */
    private List<DataFilterCriterion> criteria;

    public static DataFilterCriterion create(String name, TYPE type) {
        return new DataFilterCriterion().setName(name).setType(type);
    }

    public String getName() {
        return name;
    }

    public TYPE getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public List<String> getValues() {
        return values;
    }

    public List<DataFilterCriterion> getCriteria() {
        return criteria;
    }

    public DataFilterCriterion setName(String name) {
        this.name = name;
        return this;
    }

    public DataFilterCriterion setType(TYPE type) {
        this.type = type;
        return this;
    }

    public DataFilterCriterion setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        // A group prints as its type followed by its children, for example AND[a EQ 1, b GT 2]. A
        // single condition prints its name, its type, and the value list if one is set, otherwise
        // the single value, for example status IN [x, y].
        return criteria != null ? type + criteria.toString() : name + " " + type + " " + (values != null ? values : value);
    }
}
