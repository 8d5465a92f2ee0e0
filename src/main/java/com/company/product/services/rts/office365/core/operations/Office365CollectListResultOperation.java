/*
 * Spring component that specializes the generic list-result collection operation for Office 365
 * session contexts and OLR sessions, adding no behaviour of its own.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.operations.CollectListResultOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365CollectListResultOperation extends
        CollectListResultOperation<Office365SessionContext, OlrSession> {
}
