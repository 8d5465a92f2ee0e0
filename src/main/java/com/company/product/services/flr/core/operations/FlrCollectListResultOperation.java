/*
 * Binds the generic list-result collection operation to file-level session contexts and sessions
 * as a Spring component, adding no behaviour of its own.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;

import org.springframework.stereotype.Component;

@Component
public class FlrCollectListResultOperation extends CollectListResultOperation<FlrSessionContext, FlrSession> {}
