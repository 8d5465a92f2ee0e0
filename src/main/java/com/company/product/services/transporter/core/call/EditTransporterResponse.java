/*
 * Result of editing a transporter: the host as it now stands, plus an optional connection error
 * drawn from the ping response's error set. The one-argument constructor leaves the error null,
 * which is how a result without an error is expressed.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class EditTransporterResponse {
	private TransporterHost transporterHost;
	private PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error;

	public EditTransporterResponse(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
	}

	/**
	 * A null error here gives the same result as the one-argument constructor.
	 */
	public EditTransporterResponse(TransporterHost transporterHost,
								   PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error) {
		this.transporterHost = transporterHost;
		this.error = error;
	}

	public EditTransporterResponse setTransporterHost(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
		return this;
	}

	public EditTransporterResponse setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error) {
		this.error = error;
		return this;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR getError() {
		return error;
	}
}
