package com.company.product.services.tape.device.library.core.operation.model;

/**
 * Moves a tape cartridge, e.g. between a slot and a drive.
 */
@FunctionalInterface
public interface TapeCartridgeMovable {

    /**
     * Performs the move.
     *
     * @throws Throwable if the move fails
     */
    void move() throws Throwable;
}
