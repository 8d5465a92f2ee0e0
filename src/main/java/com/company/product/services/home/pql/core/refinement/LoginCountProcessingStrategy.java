/*
 * Refines buttons by how many times the current user has logged in. collect stores that count once
 * per context map under the logincount key. match checks each button's login-count expression
 * against it, and validate accepts every object.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoginCountProcessingStrategy implements ProcessingStrategy {

    @Autowired
    private AuthenticationService authenticationService;

    private static final String LOGIN_COUNT = "logincount";

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        if (!context.containsKey(LOGIN_COUNT)) {
            User user = authenticationService.getLoggedUser();
            // With no logged-in user the count is stored as 0, so match still has a number to
            // unbox.
            context.put(LOGIN_COUNT, user == null ? 0 : user.getLoggedInCount());
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        // Throws NullPointerException if collect has not run on this map, since the stored value
        // is unboxed.
        int loginCount = (int) context.get(LOGIN_COUNT);

        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // checkValue evaluates the button's login-count expression against the user's count;
            // on failure the reason quotes that expression.
            Boolean result = AbstractPqlExpression.checkValue(button.getLoginCount(), loginCount);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.login.count.not.match", button.getLoginCount());
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }
}
