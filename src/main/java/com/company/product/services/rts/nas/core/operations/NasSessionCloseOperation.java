/*
 * Provides the close operation that the NAS download, forward and open operations return. It
 * overrides only the setter, so that Spring injects a SessionCloseService typed for
 * NasSessionContext and NasFlrSession into the inherited logic.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasSessionCloseOperation extends AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> {

    @Autowired
    @Override
    protected void setSessionCloseService(SessionCloseService<NasSessionContext, NasFlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }

}
