/*
 * Request to load a cartridge into a drive. Its three factories fit three callers: discovery, a
 * single operation, and a job. Each one is synchronous. Discovery turns on retries, marks desired
 * values and attaches a stop listener. Operations and jobs leave all three off, and a job also
 * binds the request to its thread.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

public class LoadTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    private TapeCartridge tapeCartridge;
    /**
     * Primitive int; a factory argument of type Integer is unboxed into it, so passing null throws
     * NullPointerException.
     */
    private int toDriveIndex;
    /**
     * False unless the discovery factory sets it, so only discovery loads can work against desired
     * values.
     */
    private boolean desiredValue;

    /**
     * Discovery loads skip locking and retry, up to getMaxRetry() times with getRetryTime()
     * between tries; the stop listener lets the load be interrupted.
     */
    public static LoadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge tapeCartridge, Integer toDriveIndex,
                                                                   boolean isDesiredValue, ErrorInfoRequest.ACTION errorAction,
                                                                   StopListener stopListener) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();

        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToDriveIndex(toDriveIndex);
        request.setSkipLocking(true);
        request.setDesiredValue(isDesiredValue);
        request.setErrorAction(errorAction);
        // Turns on retry for discovery loads only.
        request.setRetry(true);
        request.setStopListener(stopListener);

        return request;
    }

    /**
     * Single-operation load: skip locking and an error action, with no retry, no job and
     * desiredValue left false.
     */
    public static LoadTapeCartridgeRequest createRequestForOperation(TapeCartridge tapeCartridge, Integer toDriveIndex,
                                                                     @N ErrorInfoRequest.ACTION errorAction) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();

        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToDriveIndex(toDriveIndex);
        request.setSkipLocking(true);
        request.setErrorAction(errorAction);

        return request;
    }

    /**
     * Job load: bound to the calling thread, with no error action and no retry.
     */
    public static LoadTapeCartridgeRequest createRequestForJob(Job job,
                                                               TapeCartridge tapeCartridge, Integer toDriveIndex) {
        LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();

        request.setJob(job);
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToDriveIndex(toDriveIndex);
        request.setBindToThread(true);
        // Locking is skipped only when a job is given, as in the erase request.
        request.setSkipLocking(job != null);

        return request;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public LoadTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public int getToDriveIndex() {
        return toDriveIndex;
    }

    public LoadTapeCartridgeRequest setToDriveIndex(int toDriveIndex) {
        this.toDriveIndex = toDriveIndex;
        return this;
    }

    public boolean isDesiredValue() {
        return desiredValue;
    }

    public LoadTapeCartridgeRequest setDesiredValue(boolean desiredValue) {
        this.desiredValue = desiredValue;
        return this;
    }
}
