/*
 * Specializes the shared search operation for Office 365 sessions. Its OLR session info comes from
 * Office365OlrSessionInfoHolder, so each search gets a new ACTIVE info whatever its path.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.operations.SearchOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365SearchOperation extends
        SearchOperation<Office365SessionContext, OlrSession>
        implements Office365OlrSessionInfoHolder {
}
