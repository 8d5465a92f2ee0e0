/*
 * Holds two values that cannot be reassigned after construction. Nulls are allowed, and equals,
 * hashCode and toString handle them.
 */
package com.company.product.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair whose values are fixed at construction.
 */
public class ImmutablePair<ONE, TWO> implements Pair<ONE, TWO>, Serializable {
    private final ONE one;
    private final TWO two;

    public ImmutablePair(ONE one, TWO two) {
        this.one = one;
        this.two = two;
    }

    @Override
    public ONE getOne() {
        return one;
    }

    @Override
    public TWO getTwo() {
        return two;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any Pair implementation with equal values counts as equal, not only this class.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(one, other.getOne()) && Objects.equals(two, other.getTwo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(one, two);
    }

    @Override
    public String toString() {
        // For example, 1 and null print as (1, null).
        return "(" + one + ", " + two + ")";
    }
}
