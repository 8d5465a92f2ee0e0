/*
 * Refines buttons by the platform of the local host. The host type is detected once and kept in a
 * static field shared by every instance. collect copies it into each context map under the
 * platform key, and match tests the button's platform list against it. A button with no platform
 * list passes both validate and match.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class PlatformProcessingStrategy implements ProcessingStrategy {

    /**
     * Cached host type as a string, filled on the first collect and reused for every later context
     * map.
     */
    private static String localHostType = null;

    private static final String PLATFORM = "platform";

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            boolean result = true;
            String reason = "";

            // Platforms are optional, so only a present list is checked: EXCEPT lists are rejected
            // first, then empty ones.
            if (button.hasPlatforms()) {
                PqlList platformList = button.getPlatforms();

                if (PqlList.TYPE.EXCEPT.equals(platformList.getType())) {
                    reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.platforms");
                    result = false;
                } else if (platformList.isEmpty()) {
                    reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.platforms");
                    result = false;
                }
            }

            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        if (!context.containsKey(PLATFORM)) {
            // Detection runs only while the cache is empty, so later collects skip it even for a
            // new context map.
            if (localHostType == null) {
                localHostType = OsUtils.detectLocalHostType().toString();
            }
            context.put(PLATFORM, localHostType);
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        String platform = (String) context.get(PLATFORM);

        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // A button without platforms matches any host; otherwise its list must contain the
            // detected platform string.
            Boolean result = !button.hasPlatforms() ? Boolean.TRUE : button.getPlatforms().contains(platform);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.platform.not.match", button.getPlatforms());
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }
}
