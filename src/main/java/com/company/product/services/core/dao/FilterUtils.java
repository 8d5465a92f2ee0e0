/*
 * Converts a request's filter, sort and paging into a Filter by resolving each named criterion to
 * a constant of an enum that implements BasicFilter. convertCriteria walks the criteria tree with
 * convertCriterion, and each leaf goes through findFilter, the constant's castValue and
 * toPropertyName. toPropertyName adds every joined field to a single list that is shared across
 * the whole tree and the sort, so each association is joined once. The other static helpers pick
 * an HQL operator for a type, find a field's Java type by reflection, and convert text to that
 * type.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Turns the filter of a UI request into a {@link Filter} over an entity, through the
 * {@link BasicFilter} constants that name the entity's filterable fields.
 */
public class FilterUtils {

    private FilterUtils() {
    }

    /**
     * Criteria, sort and page of the request. A criterion or sort names a constant of filterClass,
     * by constant name or by field; its text values are converted by the constant. A constant with
     * a sub field joins its field as an alias of the same name.
     */
    public static <F extends Enum<F> & BasicFilter> Filter convertCriteria(Class<F> filterClass, @N DataFilter dataFilter) {
        // A null request gives this filter with no criteria, sort, aliases or paging set.
        Filter filter = Filter.create();
        if (dataFilter == null) {
            return filter;
        }
        // Shared by every criterion and the sort, so toPropertyName adds a field used twice only
        // once.
        List<String> aliases = new ArrayList<>();
        if (dataFilter.getCriteria() != null) {
            for (DataFilterCriterion dataCriterion : dataFilter.getCriteria()) {
                filter.addCriterion(convertCriterion(filterClass, dataCriterion, aliases));
            }
        }
        if (dataFilter.getSort() != null) {
            F basicFilter = findFilter(filterClass, dataFilter.getSort());
            // The sort is ascending unless the request sets sortAsc to false, so a null sortAsc
            // also sorts ascending.
            filter.withSort(toPropertyName(basicFilter, aliases), !Boolean.FALSE.equals(dataFilter.getSortAsc()));
        }
        // The set keeps the order in which the aliases were first used.
        filter.setAliases(new java.util.LinkedHashSet<>(aliases));
        // A negative start becomes 0. A count of 0 or less leaves the filter's own count
        // unchanged.
        filter.setStart(Math.max(0, dataFilter.getStart()));
        if (dataFilter.getCount() > 0) {
            filter.setCount(dataFilter.getCount());
        }
        return filter;
    }

    private static <F extends Enum<F> & BasicFilter> FilterCriterion convertCriterion(Class<F> filterClass, DataFilterCriterion dataCriterion,
                                                                                     List<String> aliases) {
        // Maps the request type by constant name, so Enum.valueOf throws IllegalArgumentException
        // when the name has no match here.
        FilterCriterion.TYPE type = FilterCriterion.TYPE.valueOf(dataCriterion.getType().name());
        if (type.isGroup()) {
            List<FilterCriterion> criteria = new ArrayList<>();
            if (dataCriterion.getCriteria() != null) {
                for (DataFilterCriterion child : dataCriterion.getCriteria()) {
                    // Children share the same alias list, so a join needed deep inside a group
                    // still reaches the Filter.
                    criteria.add(convertCriterion(filterClass, child, aliases));
                }
            }
            return new FilterCriterion().setType(type).setCriteria(criteria);
        }

        F basicFilter = findFilter(filterClass, dataCriterion.getName());
        List<Object> values = new ArrayList<>();
        // NULL and NOT_NULL carry no values. Every other type gets at least one value, which may
        // be null.
        if (type != FilterCriterion.TYPE.NULL && type != FilterCriterion.TYPE.NOT_NULL) {
            List<String> texts = new ArrayList<>();
            // A non-empty values list wins over the single value. Without one, the single value is
            // used even when it is null, which gives [null].
            if (dataCriterion.getValues() != null && !dataCriterion.getValues().isEmpty()) {
                texts.addAll(dataCriterion.getValues());
            } else {
                texts.add(dataCriterion.getValue());
            }
            for (String text : texts) {
                try {
                    // A null text stays null, so EQ with no value later becomes an IS NULL test.
                    values.add(text == null ? null : basicFilter.castValue(text));
                } catch (NoSuchFieldException e) {
                    throw new FeatureNotSupportedException("unsupported filter field: " + basicFilter.getField(), e);
                }
            }
        }
        // The values were already converted, so they are set directly and not spread again the way
        // create(name, type, value) would spread them.
        return FilterCriterion.create(toPropertyName(basicFilter, aliases), type).setValues(values);
    }

    private static <F extends Enum<F> & BasicFilter> F findFilter(Class<F> filterClass, String name) {
        // A match on a constant's name comes first, so a name that equals one constant's name and
        // another constant's field resolves to the first constant.
        for (F constant : filterClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        for (F constant : filterClass.getEnumConstants()) {
            if (constant.getField().equals(name)) {
                return constant;
            }
        }
        // Both a criterion name and a sort name that match nothing end up here.
        throw new FeatureNotSupportedException("unsupported filter: " + name);
    }

    private static String toPropertyName(BasicFilter basicFilter, List<String> aliases) {
        if (basicFilter.getSubField() == null) {
            return basicFilter.getField();
        }
        // With field "owner" and sub field "name", this records "owner" and returns "owner.name".
        // The alias has the same name as the association path.
        if (!aliases.contains(basicFilter.getField())) {
            aliases.add(basicFilter.getField());
        }
        return FilterCriterion.alias(basicFilter.getField(), basicFilter.getSubField());
    }

    /**
     * The HQL operator of a comparison; the LIKE variants leave the % wildcards to the caller.
     */
    public static String convertToHqlKeyword(FilterCriterion.TYPE type) {
        switch (type) {
            case EQ:
            case IEQ:
                // EQ and IEQ share the same operator, so any case folding for IEQ must be done by
                // the caller.
                return "=";
            case NEQ:
            case INEQ:
                return "<>";
            case GT:
                return ">";
            case GTE:
                return ">=";
            case LT:
                return "<";
            case LTE:
                return "<=";
            case IN:
                return "IN";
            case NIN:
                return "NOT IN";
            case NULL:
                return "IS NULL";
            case NOT_NULL:
                return "IS NOT NULL";
            case LIKE:
            case ILIKE:
            case ISTARTWITH:
            case IENDWITH:
                return "LIKE";
            case INOTLIKE:
                return "NOT LIKE";
            case BETWEEN:
                return "BETWEEN";
            case AND:
                return "AND";
            case OR:
                return "OR";
            default:
                // Every constant has a case above, so this line is reached only by a constant
                // added to TYPE later.
                throw new FeatureNotSupportedException("unsupported filter type: " + type);
        }
    }

    /**
     * Type of field in entityClass or, with a sub field, of the sub field in the field's class (the
     * element class of a collection field).
     */
    public static Class getClassFilter(String field, @N String subField, Class entityClass) throws NoSuchFieldException {
        Field declared = findField(entityClass, field);
        if (subField == null) {
            return declared.getType();
        }
        Class holder = declared.getType();
        if (Collection.class.isAssignableFrom(holder)) {
            Type generic = declared.getGenericType();
            // Takes the first type argument, so a List<Tag> field resolves the sub field in Tag. A
            // collection field must be declared with its element type for the cast to
            // ParameterizedType to succeed.
            holder = (Class) ((ParameterizedType) generic).getActualTypeArguments()[0];
        }
        return findField(holder, subField).getType();
    }

    private static Field findField(Class clazz, String name) throws NoSuchFieldException {
        // Walks from the class up through its superclasses, so an inherited private field is also
        // found.
        for (Class current = clazz; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // looked up in the superclass
            }
        }
        // The message names the starting class, not the superclass where the search ended.
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    /**
     * Text converted to the given type: enum constant by name, numbers, booleans, dates (ISO or
     * epoch millis); any other type keeps the text.
     */
    public static Object getBasicFilterValue(String value, Class type) {
        if (value == null) {
            return null;
        }
        if (type.isEnum()) {
            // Needs the exact constant name and throws IllegalArgumentException otherwise.
            return Enum.valueOf(type, value);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            // A text that is not a number throws NumberFormatException, both here and for Integer.
            return Long.valueOf(value);
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return Integer.valueOf(value);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            // Any text other than "true", in any case, gives false.
            return Boolean.valueOf(value);
        } else if (type.equals(DateTime.class)) {
            // Text made only of an optional minus sign and digits is read as epoch milliseconds,
            // so "-5000" is five seconds before the epoch. Any other text is parsed as ISO.
            return value.matches("-?\\d+") ? new DateTime(Long.parseLong(value)) : DateTime.parse(value);
        }
        return value;
    }
}
