/*
 * Wraps a single transporter status DTO that is set at construction and can be replaced through
 * the chaining setter. There is no no-argument constructor, so a status, possibly null, must be
 * supplied up front.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterStatusDto;

public class GetTransporterStatusResponse {
	private TransporterStatusDto transporterStatus;

	public TransporterStatusDto getTransporterStatus() {
		return transporterStatus;
	}

	public GetTransporterStatusResponse setTransporterStatus(TransporterStatusDto transporterStatus) {
		this.transporterStatus = transporterStatus;
		return this;
	}

	public GetTransporterStatusResponse(TransporterStatusDto transporterStatus) {
		this.transporterStatus = transporterStatus;
	}
}
