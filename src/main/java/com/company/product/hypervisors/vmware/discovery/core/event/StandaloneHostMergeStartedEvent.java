/*
 * Defines a non-transient event with no severity list and no ParameterAware values. Its title key
 * takes no arguments, and the description receives esxName first and vcName second.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9E22326362EB01326362EBB70000",
        id = "vmware.esx.host.merge",
        isTransient = false
)
public class StandaloneHostMergeStartedEvent  extends AbstractEvent {
    public StandaloneHostMergeStartedEvent(String esxName, String vcName) {
        setL7Title("vmware.event.esx.host.merge.title");
        setL7Description("vmware.event.esx.host.merge.text", esxName, vcName);
    }

}
