/*
 * Carries sort orders, an optional row limit, association aliases and two flags, which
 * GenericResolver reads through the package-private getters. Each static factory starts from a
 * blank restriction, so its result holds only that one setting; max is the only public modifier
 * that keeps the rest.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shapes an attribute query of {@link GenericResolver}: order, row limit, joined associations,
 * whether the attribute conditions are ORed instead of ANDed and whether string equality ignores
 * case. Instances are immutable; each modifier returns a new restriction.
 */
public class Restriction {

    /**
     * Sorted by name, ignoring case.
     */
    public static final Restriction NAME_ASC_CI = new Restriction().orderBy("name", true, true);

    /**
     * One sort key; ignoreCase asks for a case-insensitive order on that property.
     */
    static class Order {
        final String property;
        final boolean ascending;
        final boolean ignoreCase;

        Order(String property, boolean ascending, boolean ignoreCase) {
            this.property = property;
            this.ascending = ascending;
            this.ignoreCase = ignoreCase;
        }
    }

    /**
     * The defaults are empty and unmodifiable, so a blank restriction has no order, no joins,
     * ANDed conditions and case-sensitive equality.
     */
    private List<Order> orders = Collections.emptyList();
    /**
     * Stays null unless max is called.
     */
    private Integer maxResults;
    private Set<String> aliases = Collections.emptySet();
    private boolean disjunction;
    private boolean ignoreCaseEq;

    private Restriction copy() {
        Restriction copy = new Restriction();
        // Copies can share the collections because nothing changes them in place; orderBy and
        // withAlias always build new unmodifiable ones.
        copy.orders = orders;
        copy.maxResults = maxResults;
        copy.aliases = aliases;
        copy.disjunction = disjunction;
        copy.ignoreCaseEq = ignoreCaseEq;
        return copy;
    }

    private Restriction orderBy(String property, boolean ascending, boolean ignoreCase) {
        Restriction copy = copy();
        // Appending to a fresh list leaves this restriction's orders untouched, e.g. NAME_ASC_CI
        // keeps its single name order however often it is extended.
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(property, ascending, ignoreCase));
        copy.orders = Collections.unmodifiableList(newOrders);
        return copy;
    }

    public static Restriction asc(String property) {
        return new Restriction().orderBy(property, true, false);
    }

    public static Restriction desc(String property) {
        return new Restriction().orderBy(property, false, false);
    }

    /**
     * Joins the given associations under their own names, so attributes may name "alias.property".
     */
    public static Restriction withAlias(String... aliases) {
        Restriction restriction = new Restriction();
        // The LinkedHashSet drops repeated names and keeps the given order: withAlias("a", "b",
        // "a") holds a, b.
        restriction.aliases = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(aliases)));
        return restriction;
    }

    /**
     * Matches when any of the attribute conditions holds.
     */
    public static Restriction useDisjunction() {
        Restriction restriction = new Restriction();
        restriction.disjunction = true;
        return restriction;
    }

    /**
     * String attributes are compared ignoring case.
     */
    public static Restriction ignoreCaseEq() {
        Restriction restriction = new Restriction();
        restriction.ignoreCaseEq = true;
        return restriction;
    }

    /**
     * At most the given number of rows.
     */
    public Restriction max(int maxResults) {
        Restriction copy = copy();
        // Only the limit changes; orders, aliases and flags carry over, e.g. NAME_ASC_CI.max(10)
        // keeps the name order and adds a limit of 10.
        copy.maxResults = maxResults;
        return copy;
    }

    List<Order> getOrders() {
        return orders;
    }

    Integer getMaxResults() {
        return maxResults;
    }

    Set<String> getAliases() {
        return aliases;
    }

    boolean isDisjunction() {
        return disjunction;
    }

    boolean isIgnoreCaseEq() {
        return ignoreCaseEq;
    }
}
