/*
 * Reports a volume's external capacity and chunk count, with an optional volume type, and derives
 * the chunk size from the first two.
 */
package com.company.product.services.backup.volume.call;

public class GetVolumeInfoResponse {

    private long externalCapacity;
    private long externalChunks;

    /**
     * Left null when the two-argument constructor is used.
     */
    private String volumeType;

    public GetVolumeInfoResponse(long externalCapacity, long externalChunks){
        this.externalCapacity = externalCapacity;
        this.externalChunks = externalChunks;
    }

    public GetVolumeInfoResponse(long externalCapacity, long externalChunks, String volumeType) {
        this.externalCapacity = externalCapacity;
        this.externalChunks = externalChunks;
        this.volumeType = volumeType;
    }

    public long getExternalCapacity() {
        return externalCapacity;
    }

    public GetVolumeInfoResponse setExternalCapacity(long externalCapacity) {
        this.externalCapacity = externalCapacity;
        return this;
    }

    public long getExternalChunks() {
        return externalChunks;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot be chained.
     */
    public void setExternalChunks(long externalChunks) {
        this.externalChunks = externalChunks;
    }

    /**
     * Integer division of capacity by chunk count, dropping any remainder; for example, capacity
     * 1000 with 3 chunks gives 333. Zero chunks returns 0 instead of throwing ArithmeticException.
     */
    public long getExternalChunkSize() {
        if(this.externalChunks == 0) return 0;
        return this.externalCapacity/this.externalChunks;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public GetVolumeInfoResponse setVolumeType(String volumeType) {
        this.volumeType = volumeType;
        return this;
    }
}
