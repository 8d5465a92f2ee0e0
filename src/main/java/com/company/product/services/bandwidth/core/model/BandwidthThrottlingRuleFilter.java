/*
 * Lists the filter keys for querying throttling rules. Each key names a property of the rule
 * entity, plus an optional sub-property. castValue uses reflection to find that property's Java
 * type and converts a string filter value into it. Keys whose field is not declared on the rule,
 * such as JOB_NAME ("jobName") and ANY ("Any"), make castValue throw NoSuchFieldException.
 */
package com.company.product.services.bandwidth.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collection;

public enum BandwidthThrottlingRuleFilter implements BasicFilter {

    ID("id", null),
    NAME("name", null),
    TYPE("type", null),
    STATE("state", null),
    LIMITUNIT("limitUnit", null),
    LIMITNUMBER("limitNumber", null),
    SCHEDULE("schedule", null),
    JOB_NAME("jobName", null),
    /**
     * The sub-field marks a collection property. For a collection field, castValue never looks up
     * the sub-field and treats each element as a String.
     */
    TARGET_VID("targetVids", "elements"),
    ANY("Any", null)
    ;

    private String field;

    private String subField;

    BandwidthThrottlingRuleFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    public Object castValue(final String o) throws NoSuchFieldException {
        Class c;
        // The sub-field path reads the outer field's type first. Only a field that is not a
        // collection has its sub-field resolved on that type.
        if (subField != null) {
            Class alienClazz = BandwidthThrottlingRule.class.getDeclaredField(field).getType();
            if (Collection.class.isAssignableFrom(alienClazz)) {
                c = String.class;
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = BandwidthThrottlingRule.class.getDeclaredField(field).getType();
        }

        // Enum.valueOf needs the exact constant name, so for TYPE "GLOBAL" works and "global"
        // throws IllegalArgumentException.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        }

        // For ID, "5" becomes Long 5, while a non-numeric string throws NumberFormatException.
        if (c.equals(Long.class)) {
            return Long.valueOf(o);
        }

        if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        }

        if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }

        // String-typed fields such as name and schedule fall through here and get the input back
        // unchanged.
        return o;


    }
}
