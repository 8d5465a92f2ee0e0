/*
 * Reports how many full savepoints are corrupted and how many are healthy, along with the last
 * savepoint found in each state. All values are fixed at construction and are only read
 * afterwards.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.model.Savepoint;

public class CollectFullSavepointsCorruptionStateResponse {
    private int corrupted;
    private int healthy;

    /**
     * The constructor stores its arguments without checks, so either savepoint is null if the
     * caller passed null.
     */
    private final Savepoint lastCorruptedSp;
    private final Savepoint lastUncorruptedSp;

    public CollectFullSavepointsCorruptionStateResponse(int corrupted, int healthy, Savepoint lastCorruptedSp, Savepoint lastUncorruptedSp) {
        this.corrupted = corrupted;
        this.healthy = healthy;
        this.lastCorruptedSp = lastCorruptedSp;
        this.lastUncorruptedSp = lastUncorruptedSp;
    }

    public Savepoint getLastUncorruptedSp() {
        return lastUncorruptedSp;
    }

    public Savepoint getLastCorruptedSp() {
        return lastCorruptedSp;
    }

    public int getCorrupted() {
        return corrupted;
    }

    public int getHealthy() {
        return healthy;
    }
}
