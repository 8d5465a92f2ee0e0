/*
 * The bounds have no setters, and a range from 3 to 5 covers builds 3, 4 and 5.
 */
package com.company.product.dto;

/**
 * An inclusive range of build numbers, read from config/no-update-versions.json.
 */
public class BuildRange {
    private int from;
    private int to;

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
