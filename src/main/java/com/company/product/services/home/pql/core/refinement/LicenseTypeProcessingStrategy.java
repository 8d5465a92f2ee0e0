/*
 * Refines both buttons and headers by the server's license type. validate requires each button or
 * header to carry a license-type list that is present, not an EXCEPT list and not empty. collect
 * reads the license type once per context map under the licensetype key, in lower case, and match
 * tests the object's list against it. Unlike the optional fields of other strategies, license
 * types are mandatory here. match dereferences the list without a null check, so it relies on
 * objects having passed validate. Anything other than a button or header passes with an empty
 * reason.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadHeaderResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LicenseTypeProcessingStrategy implements ProcessingStrategy {

    /**
     * Qualified by name to select the AlerterMain bean; used only to report a missing license
     * type.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    /**
     * Context key holding the lowercased license type, or an empty string when none was found.
     */
    private static final String LICENSE_TYPE = "licensetype";

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        // instanceof is false for null, so a null object falls through to the final branch and
        // passes.
        if (obj instanceof  ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            PqlList licenseList = button.getLicenseTypes();
            boolean result = true;
            String reason = "";

            // Checks run in order and stop at the first failure: a missing list, then an EXCEPT
            // list, then an empty one. The reason names the button field.
            if (licenseList == null) {
                reason = Lang.get("services.product.qualified.lead.field.required", "button.licenseTypes");
                result = false;
            }  else if (PqlList.TYPE.EXCEPT.equals(licenseList.getType())) {
                reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.licenseTypes");
                result = false;
            } else if (licenseList.isEmpty()) {
                reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.licenseTypes");
                result = false;
            }

            return new ImmutablePair<Boolean, String>(result, reason);
        } else if (obj instanceof ProductQualifiedLeadHeaderResponse) {
            ProductQualifiedLeadHeaderResponse header = (ProductQualifiedLeadHeaderResponse) obj;
            PqlList licenseList = header.getLicenseTypes();
            boolean result = true;
            String reason = "";

            if (licenseList == null) {
                reason = Lang.get("services.product.qualified.lead.field.required", "header.licenseTypes");
                result = false;
            }  else if (PqlList.TYPE.EXCEPT.equals(licenseList.getType())) {
                reason = Lang.get("services.product.qualified.lead.field.not.support.except", "header.licenseTypes");
                result = false;
            } else if (licenseList.isEmpty()) {
                reason = Lang.get("services.product.qualified.lead.field.empty.list", "header.licenseTypes");
                result = false;
            }

            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        if (!context.containsKey(LICENSE_TYPE)) {
            // The licensing service is queried only when the key is absent, so one lookup serves
            // every match on this map.
            LicenseInfoResponse targetLicenseInfo = licensingService.getLicenseInfo();
            LicensingConstants.TYPE targetType = targetLicenseInfo.getType();

            // A missing type is logged and stored as an empty string, so later calls on this map
            // neither query the service again nor read a null.
            if (targetType == null) {
                alerter.l7error("services.collect.product.qualified.lead.license.missing", new Object[0]);
                context.put(LICENSE_TYPE, "");
            } else {
                // Lowercased before storing, so a type whose text is ABC is stored as abc and
                // compared in that form.
                String licenseType = targetType.toString().toLowerCase();
                context.put(LICENSE_TYPE, licenseType);
            }
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        // Reads the cached type without computing it; this is null if collect has not run on this
        // map.
        String licenseType = (String) context.get(LICENSE_TYPE);
        if (obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            Boolean result = button.getLicenseTypes().contains(licenseType);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.license.type.not.match", button.getLicenseTypes());
            return new ImmutablePair<Boolean, String>(result, reason);
        } else if (obj instanceof ProductQualifiedLeadHeaderResponse) {
            ProductQualifiedLeadHeaderResponse header = (ProductQualifiedLeadHeaderResponse) obj;

            Boolean result = header.getLicenseTypes().contains(licenseType);
            // For headers, the license mismatch message is nested inside a header message that
            // also carries the header's toolbar text.
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.header.not.match",
                                                    header.getToolbarText(),
                                                    Lang.get("services.refine.product.qualified.lead.license.type.not.match", header.getLicenseTypes()));
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }
}
