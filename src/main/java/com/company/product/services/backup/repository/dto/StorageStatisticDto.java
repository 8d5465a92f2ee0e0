/*
 * Holds four storage figures as BigInteger values and returns itself from each setter so callers
 * can chain the assignments. Arbitrary precision means large byte totals cannot overflow the way a
 * long could.
 */
package com.company.product.services.backup.repository.dto;

import java.math.BigInteger;

public class StorageStatisticDto {

    /**
     * Each field starts at BigInteger zero, so a getter on an untouched instance returns 0 rather
     * than null.
     */
    private BigInteger freeSpace = BigInteger.valueOf(0L);
    private BigInteger consumed = BigInteger.valueOf(0L);
    private BigInteger allocated = BigInteger.valueOf(0L);
    private BigInteger capacity = BigInteger.valueOf(0L);


    public BigInteger getFreeSpace() {
        return freeSpace;
    }

    public BigInteger getConsumed() {
        return consumed;
    }

    public BigInteger getAllocated() {
        return allocated;
    }

    public BigInteger getCapacity() {
        return capacity;
    }

    /**
     * Stores the given reference as is, so passing null replaces the zero default with null for
     * that figure.
     */
    public StorageStatisticDto setFreeSpace(BigInteger freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public StorageStatisticDto setConsumed(BigInteger consumed) {
        this.consumed = consumed;
        return this;
    }

    public StorageStatisticDto setAllocated(BigInteger allocated) {
        this.allocated = allocated;
        return this;
    }

    public StorageStatisticDto setCapacity(BigInteger capacity) {
        this.capacity = capacity;
        return this;
    }
}
