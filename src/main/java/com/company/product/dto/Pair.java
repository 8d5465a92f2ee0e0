/*
 * Gives read-only access to two values, and ImmutablePair compares any Pair by its values.
 */
package com.company.product.dto;

/**
 * Two values returned together.
 *
 * @param <ONE> type of the first value
 * @param <TWO> type of the second value
 */
public interface Pair<ONE, TWO> {
    ONE getOne();

    TWO getTwo();
}
