/*
 * Builds unload requests that move a tape cartridge to a target slot. Three factory methods preset
 * the inherited request flags for discovery, operation and job callers. Every factory sets async
 * to false and skips locking. The fields here hold the cartridge, the destination slot and a
 * boolean flag.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

public class UnloadTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {
	protected TapeCartridge tapeCartridge;
	private TapeLibrarySlot toSlot;
	/**
	 * Stays false unless set; of the factories, only the discovery one sets it.
	 */
	private boolean desiredValue;

	/**
	 * Discovery variant: the request is bound to the calling thread, retried, and given the error
	 * action, a stop listener and the isDesired flag.
	 */
	public static UnloadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge tapeCartridge,
			TapeLibrarySlot toSlot, boolean isDesired, ErrorInfoRequest.ACTION erroNe, StopListener listener) {
		UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
		request.setAsync(false);
		request.setBindToThread(true);
		request.setTapeCartridge(tapeCartridge);
		request.setToSlot(toSlot);
		request.setSkipLocking(true);
		request.setDesiredValue(isDesired);
		request.setErrorAction(erroNe);
		request.setRetry(true);
		request.setStopListener(listener);
		return request;
	}

	public static UnloadTapeCartridgeRequest createRequestForOperation(TapeCartridge tapeCartridge,
			TapeLibrarySlot toSlot, @N ErrorInfoRequest.ACTION errorNe) {
		UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
		request.setAsync(false);
		request.setTapeCartridge(tapeCartridge);
		request.setToSlot(toSlot);
		request.setSkipLocking(true);
		request.setErrorAction(errorNe);
		return request;
	}

	/**
	 * Job variant: it attaches the job and binds to the thread, but sets no error action.
	 */
	public static UnloadTapeCartridgeRequest createRequestForJob(Job job, TapeCartridge tapeCartridge,
			TapeLibrarySlot toSlot) {
		UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
		request.setJob(job);
		request.setAsync(false);
		request.setBindToThread(true);
		request.setSkipLocking(true);
		request.setTapeCartridge(tapeCartridge);
		request.setToSlot(toSlot);
		return request;
	}

	public TapeCartridge getTapeCartridge() {
		return tapeCartridge;
	}

	/**
	 * Each setter returns this so the factories and other callers can chain calls.
	 */
	public UnloadTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
		this.tapeCartridge = tapeCartridge;
		return this;
	}

	public boolean isDesiredValue() {
		return desiredValue;
	}

	public UnloadTapeCartridgeRequest setDesiredValue(boolean desiredValue) {
		this.desiredValue = desiredValue;
		return this;
	}

	public TapeLibrarySlot getToSlot() {
		return toSlot;
	}

	public UnloadTapeCartridgeRequest setToSlot(TapeLibrarySlot toSlot) {
		this.toSlot = toSlot;
		return this;
	}
}
