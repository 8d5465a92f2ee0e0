/*
 * Gives read-only access to three values, and ImmutableTriplet compares any Triplet by its values.
 */
package com.company.product.dto;

/**
 * Three values returned together.
 */
public interface Triplet<ONE, TWO, THREE> {
    ONE getOne();

    TWO getTwo();

    THREE getThree();
}
