/*
 * Session context for NAS restores: me() returns this typed for the generic base, and
 * recovery-in-progress reports the base's prolongable-operation flag.
 */
package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

public class NasSessionContext extends AbstractSessionContext<NasSessionContext, NasFlrSession> {

    @Override
    protected NasSessionContext me() {
        return this;
    }

    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }
}
