/*
 * Holds an operation outcome of finished, stopped or failed plus an optional reason; ok, failed
 * and stopped set them and return this same instance so calls can chain.
 */
package com.company.product.services.core.request;

public class Response {
	public static enum RESULT {
		FINISHED, STOPPED, FAILED;
	}

	protected RESULT result;
	protected String reason;

	public Response ok() {
		return setResult(RESULT.FINISHED);
	}

	public Response failed(String reason) {
		return setResult(RESULT.FAILED)
				.setReason(reason);
	}

	public Response failed() {
		return setResult(RESULT.FAILED);
	}

	public Response stopped(String reason) {
		return setResult(RESULT.STOPPED)
				.setReason(reason);
	}

	/**
	 * Unchecked cast of this to whatever type the caller assigns it to, so a subclass can be
	 * returned without a cast at the call site.
	 */
	public <T> T stopped() {
		return (T) setResult(RESULT.STOPPED);
	}

	public String getReason() {
		return reason;
	}

	public Response setReason(String reason) {
		this.reason = reason;
		return this;
	}

	public RESULT getResult() {
		return result;
	}

	public Response setResult(RESULT result) {
		this.result = result;
		return this;
	}

	/**
	 * result starts null, so all three checks return false until a result is set.
	 */
	public boolean isStopped() {
		return RESULT.STOPPED.equals(this.result);
	}

	public boolean isSuccess() {
		return RESULT.FINISHED.equals(this.result);
	}

	public boolean isFailed() {
		return RESULT.FAILED.equals(this.result);
	}
}
