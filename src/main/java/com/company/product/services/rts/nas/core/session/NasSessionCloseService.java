/*
 * Gives NAS sessions the common close behaviour as a Spring service, typed for injection wherever
 * a SessionCloseService for these context and session types is required.
 */
package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.session.CommonSessionCloseService;

import org.springframework.stereotype.Service;

@Service
public class NasSessionCloseService extends CommonSessionCloseService<NasSessionContext, NasFlrSession>
        implements SessionCloseService<NasSessionContext, NasFlrSession> {
}
