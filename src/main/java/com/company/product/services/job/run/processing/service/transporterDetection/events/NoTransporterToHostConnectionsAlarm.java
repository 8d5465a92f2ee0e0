/*
 * Builds a persistent job alarm (event id joex19) whose title uses the job's source parent
 * description and whose text names the host from the job type descriptor. The alarm carries a
 * caller-supplied list of transporter detection verdicts. The constructor keeps that list for
 * getVerdicts, wraps it in the nested Custom holder, serializes it to a string and stores the
 * UTF-8 bytes as the custom info exposed by the CustomInfoAware accessors.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@SuppressWarnings("unused")
@EventObject(uuid = "8A9E9EF43F584962013F584D7EC10002", id = NoTransporterToHostConnectionsAlarm.JOEX_19,
        isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING })
public class NoTransporterToHostConnectionsAlarm extends AbstractJobEvent implements CustomInfoAware {

    // The same text is repeated inside the literal notification keys in the constructor, so
    // changing this constant does not change those keys.
    public static final String JOEX_19 = "joex19";

    private byte[] customInfo;
    // Marked transient, so serialization that honours the modifier leaves it out; the verdicts
    // then survive only inside the customInfo bytes.
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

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

    public NoTransporterToHostConnectionsAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, List<TransporterDetectionResponse.Verdict> verdicts, JobTypeDescriptor descriptor) {
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setL7Title("notification.joex19.title", sourceParentDescription);
        setL7Description("notification.joex19.text", descriptor.getHost(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        // This field and the Custom payload share one list instance, so later changes to it show
        // in getVerdicts but not in the customInfo bytes already serialized below.
        this.verdicts = verdicts;
        Custom custom = new Custom(verdicts);
        // Encoding with explicit UTF-8 keeps the stored bytes independent of the platform charset;
        // whoever reads customInfo must decode it as UTF-8 too.
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() {
        return verdicts;
    }


    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
