/*
 * Builds a non-transient job event, id joex22, for a source object whose hosts cannot be reached,
 * and attaches one verdict per host IP. The constructor sets the localized texts and the job link.
 * It collects related ids for the source object and whichever hosts are present, and turns each
 * distinct host IP into a verdict. It stores the verdicts both as a transient list and as UTF-8
 * serialized custom info.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse.Verdict;
import com.company.product.utils.CollectionUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@EventObject(id = "joex22", uuid = "8A9E9EEF3F75B77F013F768874EE0001", isTransient = false, supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class NoTransporterToHostConnectionAlarm extends AbstractJobEvent implements CustomInfoAware {

    // Payload serialized into customInfo; it wraps the same verdict list that the alarm keeps.
    public static class Custom {
        private short v = 1;
        private List<TransporterDetectionResponse.Verdict> verdicts;

        public Custom(List<TransporterDetectionResponse.Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<Verdict> getVerdicts() {
            return verdicts;
        }
    }

    // Matches the id given in the EventObject annotation.
    public static final String JOEX_22 = "joex22";

    // Holds the serialized Custom payload and is read and written through the CustomInfoAware
    // getter and setter.
    private byte[] customInfo;
    // Marked transient, so Java serialization skips this list; after default deserialization it is
    // null, while customInfo still holds the verdicts.
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    public NoTransporterToHostConnectionAlarm(Job job, Identifiable sourceObject, @N Identifiable sourceHost, String[] sourceHostIps, @N Identifiable targetHost, String[] targetHostIps, JobTypeDescriptor descriptor) {
        setL7Title("notification.joex22.title", descriptor.getName(true), sourceObject.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex22.text", descriptor.getHost(false), InventoryTypeService.toVid(job), job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));

        // sourceObject always comes first. Each host is added only when it is non-null, which
        // gives one to three ids.
        List<String> strings = new ArrayList<>();
        strings.add(InventoryTypeService.toVid(sourceObject));
        if (sourceHost != null) {
            strings.add(InventoryTypeService.toVid(sourceHost));
        }
        if (targetHost != null) {
            strings.add(InventoryTypeService.toVid(targetHost));
        }
        setRelatedVids(strings.toArray(new String[]{}));

        // A capacity of 2 is only an initial size; one verdict is added per distinct IP of each
        // present host.
        List<Verdict> verdicts = new ArrayList<>(2);
        if (sourceHost != null) {
            // The set drops repeated IPs, so an IP array like [x, x, y] yields two verdicts for
            // the source host. When a host is null, its IP array is not read at all.
            Set<String> uniqueIps = CollectionUtils.set(sourceHostIps);
            for (String ip : uniqueIps) {
                verdicts.add(Verdict.targetHostNotAvailable(sourceHost.getName(), ip));
            }
        }
        if (targetHost != null) {
            Set<String> uniqueIps = CollectionUtils.set(targetHostIps);
            // Target-host IPs get the same targetHostNotAvailable verdict as source-host IPs; the
            // two differ only in the host name passed.
            for (String ip : uniqueIps) {
                verdicts.add(Verdict.targetHostNotAvailable(targetHost.getName(), ip));
            }
        }
        this.verdicts = verdicts;
        Custom custom = new Custom(verdicts);
        // Serialization runs after both loops, so the bytes capture the full verdict list. Later
        // changes to the list would not reach these bytes.
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }

    // Returns the same list object that was handed to Custom, not a copy.
    public List<Verdict> getVerdicts() {
        return verdicts;
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    // Replaces the bytes written by the constructor; the verdicts list is left unchanged.
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
