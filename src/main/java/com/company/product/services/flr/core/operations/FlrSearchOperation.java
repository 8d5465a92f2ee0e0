/*
 * Binds the generic search operation to file-level sessions, with OLR session lookup supplied by
 * FlrOlrSessionInfoHolder.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;

import org.springframework.stereotype.Component;

@Component
public class FlrSearchOperation extends SearchOperation<FlrSessionContext, FlrSession>
        implements FlrOlrSessionInfoHolder {
}
