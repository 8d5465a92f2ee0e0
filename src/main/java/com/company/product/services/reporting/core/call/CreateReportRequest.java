/*
 * Describes one report to render: the output file name, the output type, a templating context and
 * a template string. Each setter returns this for chaining.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.util.templating.util.TemplatingContext;

public class CreateReportRequest {

    private String fileName;
    private ReportingConstants.OUTPUT_TYPE outputType;
    /**
     * The context is held by reference, so changes made to it after setContext are visible to
     * whoever reads it later.
     */
    private TemplatingContext context;
    private String template;

    public String getFileName() {
        return fileName;
    }

    public CreateReportRequest setFileName(String fileName) {
        this.fileName = fileName;

        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;

        return this;
    }

    public TemplatingContext getContext() {
        return context;
    }

    public CreateReportRequest setContext(TemplatingContext context) {
        this.context = context;

        return this;
    }

    public String getTemplate() {
        return template;
    }

    public CreateReportRequest setTemplate(String template) {
        this.template = template;

        return this;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole template string and the context's own toString,
        // so a large template makes this text as long as the template itself.
        return "CreateReportRequest{" + "fileName='" + fileName + '\'' + ", outputType=" + outputType + ", context=" + context + ", template='" + template + '\'' + '}';
    }
}
