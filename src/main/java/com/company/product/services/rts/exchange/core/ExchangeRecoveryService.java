/*
 * Contract for running an Exchange item recovery on an agent host and for asking a running
 * recovery script to stop.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

public interface ExchangeRecoveryService {

	/**
	 * In the implementation this writes a stop file into the host's script share and wraps any
	 * failure in RtsItemRecoveryServiceException.
	 */
	void sendStopSignal(AgentSessionContext context) throws RtsItemRecoveryServiceException;

	/**
	 * In the implementation, script failures are reported through the returned response, not
	 * thrown.
	 */
	RecoveryResponse recover(AgentSessionContext context, ExchangeRecoveryRequest request,
			ItemRecoveryOperation operation);

}
