/*
 * Mutable, chainable description of a list query. It is built with the create methods and chained
 * setters, then read back through the getters. Criteria and aliases are copied when set as a
 * whole, so later changes to the caller's collections do not reach the filter. Sorts are two
 * parallel lists that only withSort fills. The defaults are start 0 and count Integer.MAX_VALUE,
 * which means no page limit.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list query: conditions (all must hold), joined associations, sort order and the page to
 * return.
 */
public class Filter {
    private List<FilterCriterion> criteria = new ArrayList<>();
    private Set<String> aliases = new LinkedHashSet<>();
    /**
     * Two parallel lists: entry i of sortsAsc is the direction of entry i of sorts. Only withSort
     * adds to them, which keeps their sizes equal, but the getters return the lists themselves.
     */
    private final List<String> sorts = new ArrayList<>();
    private final List<Boolean> sortsAsc = new ArrayList<>();
    private int start = 0;
    /**
     * Integer.MAX_VALUE stands for no limit, and setUseUnlimitedCount sets it back together with
     * start 0.
     */
    private int count = Integer.MAX_VALUE;
    private boolean uniqueResults;

    public static Filter create() {
        return new Filter();
    }

    public static Filter create(FilterCriterion... criteria) {
        // Arrays.asList returns a fixed-size list, but setCriteria copies it into an ArrayList, so
        // addCriterion still works afterwards.
        return new Filter().setCriteria(Arrays.asList(criteria));
    }

    public static Filter create(List<FilterCriterion> criteria) {
        return new Filter().setCriteria(criteria);
    }

    public List<FilterCriterion> getCriteria() {
        // Returns the live list, so changes made through it alter this filter.
        return criteria;
    }

    public Filter setCriteria(List<FilterCriterion> criteria) {
        // Null becomes an empty list. Otherwise a copy is taken, so the caller's list stays
        // separate from the filter.
        this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(criteria);
        return this;
    }

    public Filter addCriterion(FilterCriterion criterion) {
        criteria.add(criterion);
        return this;
    }

    /**
     * Adds an EQ condition for each entry.
     */
    public Filter withEqAndCriteria(Map<?, ?> nameValues) {
        for (Map.Entry<?, ?> entry : nameValues.entrySet()) {
            // Keys become property names through String.valueOf, so a null key turns into the text
            // "null". A null map throws.
            criteria.add(FilterCriterion.create(String.valueOf(entry.getKey()), FilterCriterion.TYPE.EQ, entry.getValue()));
        }
        return this;
    }

    public Set<String> getAliases() {
        // Returns a read-only view; use setAliases, which replaces the whole set, to change the
        // aliases.
        return Collections.unmodifiableSet(aliases);
    }

    public Filter setAliases(Set<String> aliases) {
        // LinkedHashSet keeps insertion order and drops duplicate names.
        this.aliases = aliases == null ? new LinkedHashSet<>() : new LinkedHashSet<>(aliases);
        return this;
    }

    public Filter withSort(String field, boolean asc) {
        sorts.add(field);
        sortsAsc.add(asc);
        return this;
    }

    public List<String> getSorts() {
        return sorts;
    }

    public List<Boolean> getSortsAsc() {
        return sortsAsc;
    }

    public int getStart() {
        return start;
    }

    public Filter setStart(int start) {
        this.start = start;
        return this;
    }

    public int getCount() {
        return count;
    }

    public Filter setCount(int count) {
        this.count = count;
        return this;
    }

    /**
     * Returns every match instead of one page.
     */
    public Filter setUseUnlimitedCount(boolean unlimited) {
        // Passing false changes nothing and does not bring back an earlier page; use setStart and
        // setCount for that.
        if (unlimited) {
            this.start = 0;
            this.count = Integer.MAX_VALUE;
        }
        return this;
    }

    /**
     * The first sort field, or null.
     */
    public String getFirstSortAttribute() {
        return sorts.isEmpty() ? null : sorts.get(0);
    }

    /**
     * Whether the first sort is ascending (true without sorts).
     */
    public boolean getFirstSortAscAttribute() {
        // Returns true when there are no sorts. For example, after withSort("name", false) it
        // returns false.
        return sortsAsc.isEmpty() || sortsAsc.get(0);
    }

    /**
     * Adds a condition that the property lies between the two values, both included.
     */
    public Filter continueWithBetweenCriteria(String name, Object from, Object to) {
        // The range is passed as one two-element list holding from and then to.
        criteria.add(FilterCriterion.create(name, FilterCriterion.TYPE.BETWEEN, Arrays.asList(from, to)));
        return this;
    }

    public boolean isUniqueResults() {
        return uniqueResults;
    }

    /**
     * Each matching entity only once, even when a joined collection matches several times.
     */
    public Filter setUniqueResults(boolean uniqueResults) {
        this.uniqueResults = uniqueResults;
        return this;
    }

    @Override
    public String toString() {
        return "Filter{criteria=" + criteria + ", aliases=" + aliases + ", sorts=" + sorts + ", sortsAsc=" + sortsAsc
                + ", start=" + start + ", count=" + count + '}';
    }
}
