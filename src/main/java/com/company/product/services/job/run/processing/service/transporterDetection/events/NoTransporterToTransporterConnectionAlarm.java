/*
 * Builds a persistent job alarm (event id joex23) reporting that source transporters could not
 * reach their target transporters, for a job and a related source object. The constructor walks a
 * map from each source transporter to its targets. Every pair whose ids differ becomes a
 * target-not-available verdict with reason CANNOT_PING, and each side is labelled by its IP
 * addresses joined with colons. The verdicts are kept for getVerdicts and also serialized through
 * the nested Custom holder into UTF-8 custom info bytes for the CustomInfoAware accessors.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
@EventObject(uuid="8A9E9EF43F7AF592013F7AF592190000", id=NoTransporterToTransporterConnectionAlarm.JOEX_23,
        isTransient=false, supportedSeverities={PlatformEventConstants.SEVERITY.DEBUG,
    PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.WARNING})

public class NoTransporterToTransporterConnectionAlarm extends AbstractJobEvent  implements CustomInfoAware {

    public static final String JOEX_23 = "joex23";

    private byte[] customInfo;
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    public NoTransporterToTransporterConnectionAlarm (Job job,
                                                      Identifiable sourceObject,
                                                      Map<TransporterHost, List<TransporterHost>> transporters,
                                                      JobTypeDescriptor descriptor) {
        // title and description
        setL7Title("notification.joex23.title",
                descriptor.getName(true),
                sourceObject.getName(),
                descriptor.getSourceObject(false));
        setL7Description("notification.joex23.text", descriptor.getSourceObject(false),
                InventoryTypeService.toVid(job), job.getName());
        // other
        setJobInfo(EventJobInfo.create(job.getId()));
        // Besides the job info, the source object is recorded as related inventory through its
        // vid.
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        // This local list shadows the field until the field is set at the end; the capacity of 2
        // is only a sizing hint.
        List<TransporterDetectionResponse.Verdict>verdicts = new ArrayList<>(2);

        // We want to resolve and cache IPs for transporters
        Map<TransporterHost, List<String>> resolvedIps = new HashMap<>(4);

        // source transporter should be connected to all destination transporters
        for (TransporterHost sourceTransporter : transporters.keySet()) {
            List<String> sourceIps = resolvedIps.get(sourceTransporter);
            if (sourceIps == null) {
                // The empty list is put into the cache before it is filled, and because the map
                // holds that same object, the entries added next are visible through later
                // lookups.
                resolvedIps.put(sourceTransporter, sourceIps = new ArrayList<>(2));
                List<InetAddress> addresses = sourceTransporter.getIpAddresses();
                if (addresses.isEmpty()) {
                    sourceIps.add(sourceTransporter.getHost());
                } else {
                    for (InetAddress address : addresses) {
                        sourceIps.add(address.getHostAddress());
                    }
                }
            }
            List<TransporterHost> targetTransporters = transporters.get(sourceTransporter);
            for (TransporterHost targetTransporter : targetTransporters) {
                // second transporter must not be the same!
                if (sourceTransporter.getId().equals(targetTransporter.getId())) {
                    continue;
                }

                List<String> targetIps = resolvedIps.get(targetTransporter);
                if (targetIps == null) {
                    // Resolution here mirrors the source case and writes into the same cache, so a
                    // host first seen as a target is reused when it later appears as a source.
                    resolvedIps.put(targetTransporter, targetIps = new ArrayList<>(2));

                    List<InetAddress> addresses = targetTransporter.getIpAddresses();
                    if (addresses.isEmpty()) {
                        targetIps.add(targetTransporter.getHost());
                    } else {
                        for (InetAddress address : addresses) {
                            targetIps.add(address.getHostAddress());
                        }
                    }
                }

                // Each pair with different ids yields one verdict carrying the source id and name,
                // the target name, both colon-joined labels and CANNOT_PING; for example, a source
                // mapped to three targets, one of which is itself, yields two verdicts.
                verdicts.add(TransporterDetectionResponse.Verdict.targetTransporterNotAvailable(sourceTransporter.getId(),
                        sourceTransporter.getName(), StringUtils.join(sourceIps, ":"),
                        targetTransporter.getName(), StringUtils.join(targetIps, ":"),
                        TransporterDetectionResponse.REASON.CANNOT_PING));

            }
        }

        // The field is assigned only once the list is complete, and the Custom payload below
        // references the same list.
        this.verdicts = verdicts;

        Custom custom = new Custom(verdicts);
        // The payload goes through RenderingUtils.serialize, which returns a string, and is then
        // stored as UTF-8 bytes, so readers of customInfo must decode with UTF-8.
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() { return verdicts; }

    public static class Custom {

        @SuppressWarnings("unused")
        private short v = 1; // schema version

        private List<TransporterDetectionResponse.Verdict> verdicts;

        public Custom(List<TransporterDetectionResponse.Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<TransporterDetectionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }

    @Override
    public byte[] getCustomInfo() { return customInfo; }

    @Override
    public void setCustomInfo(byte[] customInfo) { this.customInfo = customInfo; }
}
