/*
 * Holds three values that cannot be reassigned after construction. Nulls are allowed, and equals,
 * hashCode and toString handle them.
 */
package com.company.product.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * A triplet whose values are fixed at construction.
 */
public class ImmutableTriplet<ONE, TWO, THREE> implements Triplet<ONE, TWO, THREE>, Serializable {
    private final ONE one;
    private final TWO two;
    private final THREE three;

    public ImmutableTriplet(ONE one, TWO two, THREE three) {
        this.one = one;
        this.two = two;
        this.three = three;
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
    public THREE getThree() {
        return three;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality is by value against any Triplet implementation, compared position by position.
        if (!(o instanceof Triplet)) {
            return false;
        }
        Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) o;
        return Objects.equals(one, other.getOne()) && Objects.equals(two, other.getTwo())
                && Objects.equals(three, other.getThree());
    }

    @Override
    public int hashCode() {
        // Hashes the three values in order, so triplets that are equal share a hash, while
        // swapping values usually changes it.
        return Objects.hash(one, two, three);
    }

    @Override
    public String toString() {
        // For example, 1, "a" and null print as (1, a, null).
        return "(" + one + ", " + two + ", " + three + ")";
    }
}
