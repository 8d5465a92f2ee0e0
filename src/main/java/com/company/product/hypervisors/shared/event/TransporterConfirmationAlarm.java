/*
 * Builds a persisted alarm asking for confirmation of how an agent or transporter is used for a
 * discovery item. The constructor picks title and description keys from the item's concrete class
 * and a confirm reason. Physical and Oracle RMAN items accept agent or transporter reuse. Hyper-V
 * items accept only the upgrade reason and then vary by host or cluster, by tenant and by the
 * item's own stored reason. Unsupported combinations throw FeatureNotSupportedException; accepted
 * ones end by storing the item id and its inventory type uuid for the two getters.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

@EventObject(
        uuid = "6L6CORG5PCRAG0MVMOSZAJKCVAZLWUO2",
        id = "discovery.item.transporter.confirmation",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class TransporterConfirmationAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    // Passes a host count of 0. The count appears only in Hyper-V texts for types other than HOST,
    // so those texts show 0 when built through this overload.
    public TransporterConfirmationAlarm(DiscoveryItem di, CommonConstants.CONFIRM_REASON confirmReason) {
        this(di, confirmReason, 0);
    }

    public TransporterConfirmationAlarm(DiscoveryItem di, CommonConstants.CONFIRM_REASON confirmReason, int hostCount) {
        // Physical items use their host as the message argument; only REUSE_PHYSICAL_AGENT and
        // REUSE_TRANSPORTER are accepted.
        if (di instanceof PhysicalDiscoveryItem) {
            PhysicalDiscoveryItem physicalDiscoveryItem = (PhysicalDiscoveryItem) di;
            switch (confirmReason) {
                case REUSE_PHYSICAL_AGENT:
                    setL7Title("universal.event.physical.di.agent.reuse.title");
                    setL7Description("universal.event.physical.di.agent.reuse.text", physicalDiscoveryItem.getHost());
                    break;
                case REUSE_TRANSPORTER:
                    setL7Title("universal.event.physical.di.transporter.reuse.title");
                    setL7Description("universal.event.physical.di.transporter.reuse.text", physicalDiscoveryItem.getHost());
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            this.lParam = di.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        } else if (di instanceof OracleRmanDiscoveryItem) {
            OracleRmanDiscoveryItem oracleRmanDiscoveryItem = (OracleRmanDiscoveryItem) di;
            switch (confirmReason) {
                case REUSE_PHYSICAL_AGENT:
                    setL7Title("universal.event.oracle.rman.di.agent.reuse.title");
                    setL7Description("universal.event.oracle.rman.di.agent.reuse.text", oracleRmanDiscoveryItem.getHost());
                    break;
                case REUSE_TRANSPORTER:
                    setL7Title("universal.event.oracle.rman.di.transporter.reuse.title");
                    setL7Description("universal.event.oracle.rman.di.transporter.reuse.text", oracleRmanDiscoveryItem.getHost());
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            this.lParam = di.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        } else {
            // Any item that is not physical, Oracle RMAN or Hyper-V is rejected.
            if (!(di instanceof HypervDiscoveryItem)) {
                throw new FeatureNotSupportedException();
            }
            HypervDiscoveryItem hypervDiscoveryItem = (HypervDiscoveryItem) di;
            // For Hyper-V the argument must be UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER; the reuse
            // reasons are read from the item instead.
            if (!CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER.equals(confirmReason)) {
                throw new FeatureNotSupportedException();
            } else {
                HypervDiscoveryItem.TYPE diType = hypervDiscoveryItem.getType();
                // HOST gets a name-only text. Every other type takes the cluster texts, which put
                // hostCount in both title and description, e.g. 3 hosts and name ClusterA give
                // arguments (3) and (3, ClusterA).
                if (diType.equals(HypervDiscoveryItem.TYPE.HOST)) {
                    setL7Title("universal.event.hyperv.di.host.agent.upgrade.title");
                    setL7Description("universal.event.hyperv.di.host.agent.upgrade.text", di.getName());
                } else {
                    setL7Title("universal.event.hyperv.di.cluster.agent.upgrade.title", hostCount);
                    setL7Description("universal.event.hyperv.di.cluster.agent.upgrade.text", hostCount, di.getName());
                }

                // The reason stored on the item, not the argument, may replace the upgrade texts
                // set above. REUSE_PHYSICAL_AGENT picks update texts that differ for non-master
                // tenants and for clusters. REUSE_TRANSPORTER picks a generic transporter update
                // text. Any other stored reason keeps the upgrade texts.
                if (CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT.equals(hypervDiscoveryItem.getConfirmReason())) {
                    if (!MultitenancyInfoService.isMasterTenant()) {
                        if (diType.equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
                            setL7Title("universal.event.hyperv.cluster.di.agent.mt.update.title");
                            setL7Description("universal.event.hyperv.cluster.di.universal.agent.mt.update.text", hostCount, di.getName());
                        } else {
                            // The non-cluster case pairs the physical title key with a Hyper-V
                            // description key that carries only the item name.
                            setL7Title("universal.event.physical.di.agent.mt.update.title");
                            setL7Description("universal.event.hyperv.di.universal.agent.mt.update.text", di.getName());
                        }
                    } else {
                        if (diType.equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
                            setL7Title("universal.event.hyperv.cluster.di.agent.update.title");
                            setL7Description("universal.event.hyperv.cluster.di.universal.agent.update.text", hostCount, di.getName());
                        } else {
                            setL7Title("universal.event.physical.di.agent.update.title");
                            setL7Description("universal.event.hyperv.di.universal.agent.update.text", di.getName());
                        }

                    }
                } else if (CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER.equals(hypervDiscoveryItem.getConfirmReason())) {
                    // E.g. a cluster whose stored reason is REUSE_TRANSPORTER ends with this title
                    // and a description holding just the name; hostCount is no longer used.
                    setL7Title("universal.event.di.transporter.update.title");
                    setL7Description("universal.event.di.transporter.update.text", di.getName());
                }
            }
            // Reached only after a supported reason, since every rejected case has already thrown.
            this.lParam = di.getId();
            this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        }

    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
