/*
 * Builds a persistent job alarm (event id joex24) reporting that none of the given transporters
 * can reach a job's source object. The title uses the descriptor's name, the source object's name
 * and the source object type, and the text uses the job's source parent description. Each
 * transporter in the collection becomes one source-not-available verdict with reason CANNOT_PING.
 * The verdicts are kept for getVerdicts and serialized, through the nested Custom holder, into
 * UTF-8 custom info bytes for the CustomInfoAware accessors.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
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
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
@EventObject(uuid = "8A9E9EEE3F8FC838013F8FE5EAF30003", id=NoTransportersAvailableForVmAlarm.JOEX_24,
        isTransient=false, supportedSeverities={PlatformEventConstants.SEVERITY.DEBUG,
    PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.WARNING})
public class NoTransportersAvailableForVmAlarm extends AbstractJobEvent implements CustomInfoAware {

    public static final String JOEX_24 = "joex24";

    private byte[] customInfo;
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    public NoTransportersAvailableForVmAlarm(Job job,
                                             @N SiteRecoveryAction siteRecoveryAction,
                                             Identifiable sourceObject,
                                             Collection<TransporterHost> transporters,
                                             JobTypeDescriptor  descriptor
                                             ) {
        // Computed first because only the description uses it; the title is built from the
        // descriptor and the source object instead.
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        // title and description
        setL7Title("notification.joex24.title", descriptor.getName(true),
                sourceObject.getName(),
                descriptor.getSourceObject(false));
        setL7Description("notification.joex24.text", sourceParentDescription);
        // other
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source object is linked as related inventory through its vid, in addition to the job
        // info.
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        // data
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>(2);
        // Verdicts follow the collection's iteration order, for example three transporters give
        // three verdicts; an empty collection gives an empty list, which is still serialized into
        // customInfo.
        for (TransporterHost th : transporters) {
            verdicts.add(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
        }
        // The field and the Custom payload share this one list, so later changes to it show in
        // getVerdicts but not in the already serialized bytes.
        this.verdicts = verdicts;

        Custom custom = new Custom(verdicts);
        // Encoding with explicit UTF-8 keeps the stored bytes independent of the platform charset.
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
