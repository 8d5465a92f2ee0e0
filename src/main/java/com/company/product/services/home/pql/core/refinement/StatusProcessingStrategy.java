/*
 * Refines buttons by their status expression. validate requires a button to have one, and collect
 * adds nothing to the context. match evaluates the expression against the whole context map.
 * Non-buttons pass with an empty reason.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class StatusProcessingStrategy implements ProcessingStrategy {

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            boolean result = true;
            String reason = "";

            // A button without a status fails validation; no other property of the status is
            // checked here.
            if (button.getBtnStatus() == null) {
                reason = Lang.get("services.product.qualified.lead.field.required", "button.btnStatus");
                result = false;
            }

            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        // Nothing to collect; match reads whatever is already in the map.
        return;
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // Passes the entire context rather than a single key, so the result depends on the
            // entries collected into it. A failure gives a fixed not-active message with no
            // arguments.
            Boolean result = AbstractPqlExpression.check(button.getBtnStatus(), context);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.button.status.not.active");
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }
}
