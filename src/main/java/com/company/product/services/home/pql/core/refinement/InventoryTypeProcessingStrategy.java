/*
 * Refines product-qualified-lead buttons by the hypervisor types that currently host virtual
 * machines. validate checks a button's inventory-type list on its own. collect runs the parent
 * collect, then builds the list of active hypervisor types once per context map under the
 * inventorytype key. match compares each button against that cached list without computing it, so
 * collect must run on the same map first. Objects that are not buttons pass both checks with an
 * empty reason.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class InventoryTypeProcessingStrategy extends AbstractHypervisorProcessingStrategy {

    /**
     * Context key under which collect caches the active hypervisor types and from which match
     * reads them.
     */
    private static final String INVENTORY_TYPE = "inventorytype";

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            boolean result = true;
            String reason = "";

            // The inventory-type list is optional: a button without one passes validation, and
            // match treats it as matching any host.
            if (button.hasInventoryTypes()) {
                PqlList inventoryTypeList = button.getInventoryTypes();

                // The EXCEPT check comes before the empty check, so an empty EXCEPT list reports
                // the except message.
                if (PqlList.TYPE.EXCEPT.equals(inventoryTypeList.getType())) {
                    reason = Lang.get("services.product.qualified.lead.field.not.support.except", "button.inventoryTypes");
                    result = false;
                } else if (inventoryTypeList.isEmpty()) {
                    reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.inventoryTypes");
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
        // Runs the parent collect first; the hypervisorinfo entry read by the scan below must be
        // in the map by the time it runs, or keySet is called on null.
        super.collect(context);

        // Skips the scan when the key is already set, so repeated collect calls on one map reuse
        // the first result.
        if (!context.containsKey(INVENTORY_TYPE)) {
            List<String> discoveryItemHypervisorTypes = collectDiscoveryItemHypervisorTypes(context);
            context.put(INVENTORY_TYPE, discoveryItemHypervisorTypes);
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        List<String> inventoryTypes = (List<String>) context.get(INVENTORY_TYPE);

        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // A button with no inventory types always matches; otherwise the whole collected list
            // is handed to the PqlList contains check.
            Boolean result = !button.hasInventoryTypes() ? Boolean.TRUE : button.getInventoryTypes().contains(inventoryTypes);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.inventory.type.not.match", button.getInventoryTypes());
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }
    }

    private List<String> collectDiscoveryItemHypervisorTypes(Map<String, Object> context) {
        Map<CommonConstants.HvType, List<HostInfo>> hostInfo = (Map<CommonConstants.HvType, List<HostInfo>>) context.get("hypervisorinfo");
        List<String> list = new ArrayList<>();

        // Adds each hypervisor type at most once, at its first host with a positive VM count. A
        // type whose hosts report 0 and 3 VMs is added; a type whose hosts all report 0 is left
        // out. The list follows the map's key order.
        for (CommonConstants.HvType hvType: hostInfo.keySet()) {
            for (HostInfo host: hostInfo.get(hvType)) {
                if (host.getVmCount() > 0) {
                    list.add(hvType.toString());
                    break;
                }
            }
        }

        return list;
    }
}
