package com.company.product.services.reporting.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The data transfer object for failed machine protection report generation request.
 */
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CreateFailedMachineProtectionReportRequest {
    /**
     * Target to get failed vms from.
     */
    @Getter
    private Identifiable target;

    /**
     * Timezone of client requesting report.
     */
    @Getter
    private DateTimeZone clientZone;

    /**
     * Type of output.
     */
    @Getter
    private ReportingConstants.OUTPUT_TYPE outputType;

    /**
     * Start of requested period.
     */
    @Getter
    private DateTime startDate;

    /**
     * End of requested period.
     */
    @Getter
    private DateTime finishDate;

    /**
     * Sets target to get failed vms from.
     */
    public CreateFailedMachineProtectionReportRequest setTarget(Identifiable target) {
        // The Lombok all-args constructor takes fields in declaration order (target, clientZone,
        // outputType, startDate, finishDate), so reordering the fields changes its signature.
        this.target = target;
        return this;
    }

    /**
     * Sets timezone of client requesting report.
     */
    public CreateFailedMachineProtectionReportRequest setClientZone(DateTimeZone clientZone) {
        // These setters return this for chaining, while a default Lombok @Setter would return
        // void.
        this.clientZone = clientZone;
        return this;
    }

    /**
     * Sets output type for report.
     */
    public CreateFailedMachineProtectionReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    /**
     * Sets start of requested period.
     */
    public CreateFailedMachineProtectionReportRequest setStartDate(DateTime startDate) {
        // The value is stored as given, null included; nothing here compares startDate with
        // finishDate.
        this.startDate = startDate;
        return this;
    }

    /**
     * Sets end of requested period.
     */
    public CreateFailedMachineProtectionReportRequest setFinishDate(DateTime finishDate) {
        this.finishDate = finishDate;
        return this;
    }
}
