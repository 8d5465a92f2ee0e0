package com.company.product.services.reporting.core.integration;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * A cell holding exactly "-" counts as empty, and the add helpers drop it before appending. Each
 * appended entry ends with "\n", so a cell holds one line per entry.
 */
public abstract class AbstractReportingIntegration implements ReportingIntegration{
    
    @Autowired
    private SavepointService savepointService;
    
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    private static final String HYPERLINK = "=HYPERLINK";

    /**
     * add job name inside appropriate cell
     * @param cell already filled cell
     * @param jobName job name to be added
     * @return cell with the job name appended
     */
    protected String addJobName(String cell, String jobName) {
        // Only a bare "-" is dropped. A cell already reading "-\n" keeps its dash line.
        if ("-".equals(cell)) {
            cell = "";
        }
        cell = cell + jobName + "\n";
        return cell;
    }

    /**
     * add savepoint name inside appropriate cell
     * @param cell already filled cell
     * @param targetVid vid of target copy
     * @param timestampFormat date format
     * @return cell with the latest savepoint date appended, if any
     */
    protected String addSavepointName(String cell, String targetVid, String timestampFormat) {
        // If the vid is invalid, the lookup fails or no savepoint exists, the cell is returned
        // unchanged. Service errors go to the alerter and are not thrown.
        if (ValidationUtils.isValidVid(targetVid)) {
            Savepoint latest = null;
            try {
                latest = savepointService.getLatestSavepoint(targetVid);
            } catch (SavepointServiceException e) {
                alerter.error(e);
            }
            if (latest != null) {
                if ("-".equals(cell)) {
                    cell = "";
                }
                cell = cell + RenderingUtils.prettyDate(latest.getCreated(), timestampFormat) + "\n";
            }
        }
        return cell;
    }

    /**
     * @param sourceVid
     * @param jobId
     * @return last verification state for vm by its id and jobId
     */
    protected JobExecutionStep.VERIFICATION_STATE getVmVerificationState(String sourceVid, Long jobId) {
        // Returns null for an invalid vid, a lookup error or no recorded state, so callers must
        // handle null.
        JobExecutionStep.VERIFICATION_STATE state = null;
        if (ValidationUtils.isValidVid(sourceVid)) {
        try {
                state = jobExecutionStepService.getLastVerificationStateFor(sourceVid, jobId);
            } catch (JobExecutionStepServiceException e) {
                alerter.error(e);
            }
        }
        return state;
    }

    /**
     * @param state    verification state
     * @param verificationStates saved verification states
     */
    protected void accountVerificationState(@N JobExecutionStep.VERIFICATION_STATE state, Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates) {
        if (verificationStates == null || state == null) {
            return;
        }

        Integer counter = verificationStates.get(state);

        if (counter == null) {
            counter = 0;
        }

        // The prefix increment stores the new count, so the first time a state is seen its count
        // is 1. Null arguments are ignored rather than counted.
        verificationStates.put(state, ++counter);
    }

    /**
     * @param cell     Report cell name
     * @param state    verification state
     * @param outputType    Output type: CSV or HTML
     * @param isRealtimeReplication    true for realtime replication, otherwise false
     * @return Last verification state as formatted string
     */
    protected String addVmVerificationState(String cell, @N JobExecutionStep.VERIFICATION_STATE state, ReportingConstants.OUTPUT_TYPE outputType, boolean isRealtimeReplication) {
        if (state == null) {
            return cell;
        }
        if ("-".equals(cell)) {
            cell = "";
        }

        String verificationState;
        switch (state) {
            case STOPPED: verificationState = "service.reporting.pc.verification.stopped"; break;
            case FAILED: verificationState = outputType == ReportingConstants.OUTPUT_TYPE.CSV ? "service.reporting.pc.verification.failed.csv" : "service.reporting.pc.verification.failed.html"; break;
            case SUCCEEDED: verificationState = "service.reporting.pc.verification.succeeded"; break;
            case WAITING:
            case SKIPPED: verificationState = "-"; break;
            // Any state not listed throws. A new VERIFICATION_STATE constant needs a case here, or
            // reports containing it will fail.
            default: throw new FeatureNotSupportedException("unsupported state: " + state);
        }
        // Realtime replication always shows "-", as do WAITING and SKIPPED. This appends "-\n",
        // which later calls do not treat as empty.
        cell = cell + ((!verificationState.equals("-") && !isRealtimeReplication) ? Lang.get(verificationState) : "-") + "\n";

        return cell;
    }

    /**
     * @param errorMessage    message which contains error message and error link
     * @return pair of the error message and the error link starting with =HYPERLINK
     */
    protected Pair<String, String> extractError(String errorMessage) {
        if (errorMessage == null) {
            return new ImmutablePair<>(null, null);
        }
        // Example: "Disk full=HYPERLINK(x)" gives the pair ("Disk full", "=HYPERLINK(x)"). Without
        // the marker the link is "". Only the text before the first marker is kept as the message.
        String hyperLinkText = errorMessage.contains(HYPERLINK) ? errorMessage.substring(errorMessage.indexOf(HYPERLINK),errorMessage.length()) : "";
        errorMessage = errorMessage.contains(HYPERLINK) ? errorMessage.split(HYPERLINK)[0] : errorMessage;
        return new ImmutablePair<>(errorMessage, hyperLinkText);
    }
}
