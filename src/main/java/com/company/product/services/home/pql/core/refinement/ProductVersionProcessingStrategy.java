/*
 * Refines buttons by the running product's short version. validate requires each button to carry a
 * product-version list that is present, not an EXCEPT list and not empty. collect reads the short
 * version once per context map under the productversion key, and match tests the button's list
 * against it. Non-buttons pass with an empty reason.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ProductVersionProcessingStrategy  implements ProcessingStrategy {

    private static final String PRODUCT_VERSION = "productversion";

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            PqlList versionList = button.getProductVersions();
            boolean result = true;
            String reason = "";

            // Unlike platforms or inventory types, the version list is required here. A null list
            // fails with the required-field message before the EXCEPT and empty checks run.
            if (versionList == null) {
                reason = Lang.get("services.product.qualified.lead.field.required", "button.productVersions");
                result = false;
            } else if (PqlList.TYPE.EXCEPT.equals(versionList.getType())) {
                reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.productVersions");
                result = false;
            } else if (versionList.isEmpty()) {
                reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.productVersions");
                result = false;
            }

            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        // The version lookup runs only when the key is absent, so repeated collect calls on one
        // map reuse the first value.
        if (!context.containsKey(PRODUCT_VERSION)) {
            ProductVersion productVersion = VersionService.getProductVersion();
            String shortVersion = productVersion.getShortVersion();
            context.put(PRODUCT_VERSION, shortVersion);
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        // Read without computing; this is null if collect has not run on this map.
        String shortVersion = (String) context.get(PRODUCT_VERSION);

        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // The list is used without a null check, which relies on the button having passed
            // validate, since validate rejects a missing version list. On failure the reason
            // quotes the button's list.
            Boolean result = button.getProductVersions().contains(shortVersion);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.product.version.not.match", button.getProductVersions());
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }
}
