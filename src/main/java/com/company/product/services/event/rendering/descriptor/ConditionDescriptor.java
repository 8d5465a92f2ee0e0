/*
 * Maps a Hierarchical condition to its localized label through Lang.get.
 */
package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;

public class ConditionDescriptor {

    public static String render(Hierarchical.CONDITION condition){
        switch (condition) {
            case NOT_FOUND:
                return Lang.get("common.condition.notfound");
            case INACCESSIBLE:
                return Lang.get("common.condition.inaccessible");
            // Every condition other than NOT_FOUND and INACCESSIBLE gets the normal label. A null
            // condition throws NullPointerException at the switch.
            default:
                return Lang.get("common.condition.normal");
        }
    }
}
