package com.company.product.services.core.request;

/**
 * Provides an idea to run certain logic in particular cases within an
 * asynchronous context to avoid unnecessary staying withing a single shared
 * context / thread - e.g. when less parameters can be considered or when a
 * repetitive call to an operation is performed
 *
 *
 */
public class AsyncSupportedRequest extends AbstractRequest implements SupportsAsyncExecution {
	/**
	 * Synchronous unless a caller opts in.
	 */
	private boolean async = false;
	private CompletionHandler callback;

	/**
	 * Async flag and callback are set first, then the base properties through the parent copy.
	 */
	public <T extends AsyncSupportedRequest> T copyTo(T target) {
		target
				// copy base props
				.setAsync(this.async)
				.setCallback(this.callback);

		super.copyTo(target);

		return target;
	}

	@Override
	public void failure(Throwable throwable) {
		// A callback takes over completely: the failure is not logged by the parent when one is
		// set.
		if (callback != null) {
			callback.handle(false, throwable);
		} else {
			super.failure(throwable);
		}
	}

	@Override
	public void success() {
		if (callback != null) {
			// On success the callback always receives a null throwable.
			callback.handle(true, null);
		} else {
			super.success();
		}
	}

	public CompletionHandler getCallback() {
		return callback;
	}

	public AsyncSupportedRequest setCallback(CompletionHandler callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public boolean isAsync() {
		return async;
	}

	/**
	 * To be used in most special cases - when client is uncertainly sure he
	 * wants this
	 *
	 * @param async
	 * @return
	 */
	public AsyncSupportedRequest setAsync(boolean async) {
		this.async = async;
		return this;
	}
}
