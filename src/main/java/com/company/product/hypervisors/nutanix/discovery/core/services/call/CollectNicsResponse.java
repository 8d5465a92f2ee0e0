/*
 * Holds the NICs collected for a virtual machine, each as a MAC address paired with its Network.
 * Both levels are set only through constructors and read through getters, and toString lists every
 * NicInfo on separate lines.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

public class CollectNicsResponse {

    private List<NicInfo> nicList;


    public CollectNicsResponse(List<NicInfo> nicList) {
        this.nicList = nicList;
    }

    public List<NicInfo> getNicList() {
        return nicList;
    }

    public static class NicInfo {
        private String mac;
        private Network network;


        public NicInfo(String mac, Network network) {
            this.mac = mac;
            this.network = network;
        }

        public String getMac() {
            return mac;
        }

        public Network getNetwork() {
            return network;
        }

        @Override
        public String toString() {
            // The MAC goes through a RenderingUtils helper before it is printed, so the text shown
            // is whatever that helper returns rather than the field as stored.
            return "NicInfo{\n" +
                    "mac='" + RenderingUtils.obfuscate(mac) + '\'' +
                    ",\n network=" + network +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "CollectNicsResponse{\n" +
                "nicList=" + nicList +
                '}';
    }
}
