/*
 * Writes a report from a caller-supplied templating context and template name, accepting only PDF
 * or HTML output. The context and template are wrapped in a source DTO and handed to
 * PdfHtmlReportWriter under the requested file name, and the generated report comes back in a
 * response.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateReportOperation extends AbstractCreateReportOperation {

    @Autowired
    private PdfHtmlReportWriter writer;

    public CreateReportResponse run(CreateReportRequest request) throws ReportingServiceException {
        try {
            // CSV, any other type, or a null output type is rejected here before the writer is
            // reached.
            if (request.getOutputType() != ReportingConstants.OUTPUT_TYPE.PDF && request.getOutputType() != ReportingConstants.OUTPUT_TYPE.HTML)
                throw new FeatureNotSupportedException("not supported: " + request.getOutputType());

            ReportPdfHtmlSourceDataDto reportDto = new ReportPdfHtmlSourceDataDto(request.getContext(), request.getTemplate());
            GeneratedReport report = writer.write(request.getFileName(), request.getOutputType(), reportDto);
            return new CreateReportResponse(report);
        } catch (Throwable t) {
            // The unsupported-type rejection and any writer failure both leave as
            // ReportingServiceException wrapping the original cause.
            throw new ReportingServiceException(t);
        }
    }
}
