/*
 * Counts satisfied requests starting from zero; each inc or dec call moves it by one with no bound
 * checks, and toString shows the current count.
 */
package com.company.product.services.transporter.loadBalancing.dto;

public class JobLoad {

    private int satisfiedRequestCount = 0;

    public int getSatisfiedRequestCount() {
        return satisfiedRequestCount;
    }

    public void incSatisfiedRequestCount() {
        satisfiedRequestCount++;
    }

    public void decSatisfiedRequestCount() {
        satisfiedRequestCount--;
    }

    @Override
    public String toString() {
        return "JobLoad{" +
                "satisfiedRequestCount=" + satisfiedRequestCount +
                '}';
    }
}
