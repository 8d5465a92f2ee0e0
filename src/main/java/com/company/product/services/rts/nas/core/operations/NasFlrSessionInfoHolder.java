package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.operations.OlrSessionInfoHolder;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

/**
 * Abstraction for holders that contain NAS recovery plugin session information.
 */
public interface NasFlrSessionInfoHolder extends OlrSessionInfoHolder<NasSessionContext, NasFlrSession> {
}
