/*
 * Binds the generic session-info holder contract to NAS session contexts and NAS file-level
 * sessions, giving NAS operations one typed contract.
 */
package com.company.product.services.nas.core.operation;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.operations.OlrSessionInfoHolder;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

public interface NasSessionInfoHolder extends OlrSessionInfoHolder<NasSessionContext, NasFlrSession> {
}
