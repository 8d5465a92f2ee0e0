package com.company.product.services.core.request;

/**
 * Serves the purpose to provide reaction hooks when the request logic is being
 * executed. It is up to the client to perform the logic (whatever it is)
 * against the object processed. This interface is particularly useful to
 * implement tasks / jobs when processing of a sub-entity (an object stored in
 * collection, for example) may be performed in certain amount of time and
 * should result in certain actions. If we expose the object to be processed, it
 * may be delegated to the particular hook that is invoked in real time and
 * produce an actual result (without having to come when the request has been
 * processed).
 *
 *
 */
public abstract class AbstractObjectProgressReportingRequest<T> extends AbstractRequest {
	/**
	 * May stay null; nothing here invokes it, so callers check for null before handing objects to
	 * it.
	 */
	private ObjectProcessedHandler<T> objectProcessedHandler;

	public ObjectProcessedHandler getObjectProcessedHandler() {
		return objectProcessedHandler;
	}

	/**
	 * Returns this for chaining; the handler replaces any earlier one.
	 */
	public AbstractObjectProgressReportingRequest setObjectProcessedHandler(ObjectProcessedHandler objectProcessedHandler) {
		this.objectProcessedHandler = objectProcessedHandler;
		return this;
	}

	public interface ObjectProcessedHandler<T> {
		void handle(T object);
	}
}
