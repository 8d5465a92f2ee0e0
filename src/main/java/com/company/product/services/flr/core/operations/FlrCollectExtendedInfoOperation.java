/*
 * Binds the generic extended-info collection to file-level sessions and takes OLR session lookup
 * from the context's per-path map through FlrOlrSessionInfoHolder.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;

import org.springframework.stereotype.Component;

@Component
public class FlrCollectExtendedInfoOperation
        extends AbstractCollectExtendedInfoOperation<FlrSessionContext, FlrSession>
        implements FlrOlrSessionInfoHolder {
}
