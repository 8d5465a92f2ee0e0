package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.model.FlrSessionContext;

import org.springframework.stereotype.Service;

/**
 * Service for closing the session and clean up all resources attached with the session context.
 */
@Service
public class FlrSessionCloseService extends CommonSessionCloseService<FlrSessionContext, FlrSession> implements SessionCloseService<FlrSessionContext, FlrSession> {
}
