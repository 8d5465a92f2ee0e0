/*
 * Builds a persistent job alarm (event id joex18) reporting that no transporters are available for
 * a job. The title uses the job's source parent description, and the text key takes no arguments.
 * The caller's verdict list is kept unchanged for getVerdicts and, through the nested Custom
 * holder, serialized into UTF-8 custom info bytes.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@SuppressWarnings("unused")
@EventObject(uuid = "8A9E9EF43F584962013F584D6D560001", id = NoTransportersAvailableAlarm.JOEX_18,
        isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING })
public class NoTransportersAvailableAlarm extends AbstractJobEvent implements CustomInfoAware {

    public static final String JOEX_18 = "joex18";

    private byte[] customInfo;
    // Final, so it is bound once in the constructor, but the list it holds is the caller's own
    // instance and stays mutable.
    private final transient List<TransporterDetectionResponse.Verdict> verdicts;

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

    public NoTransportersAvailableAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, List<TransporterDetectionResponse.Verdict> verdicts) {
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setL7Title("notification.joex18.title", sourceParentDescription);
        // Unlike the title, the description key gets no arguments.
        setL7Description("notification.joex18.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        // The same list instance also goes into Custom, so the serialized bytes reflect its
        // contents only as they are at this point.
        this.verdicts = verdicts;
        Custom custom = new Custom(verdicts);
        // The string from RenderingUtils.serialize is stored as UTF-8 bytes, so readers of
        // customInfo must decode it the same way.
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
