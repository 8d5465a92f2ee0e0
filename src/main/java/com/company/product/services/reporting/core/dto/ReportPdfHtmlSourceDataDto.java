/*
 * Pairs a TemplatingContext with the name of the template to render it with, as the source data
 * for a PDF or HTML report. Like ReportCsvSourceDataDto, it implements SourceDataDto. The
 * constructor sets both fields, and the setters can replace either later and return this.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.services.util.templating.util.TemplatingContext;

public class ReportPdfHtmlSourceDataDto implements SourceDataDto
{
    private TemplatingContext context;
    private String templateName;

    public ReportPdfHtmlSourceDataDto(TemplatingContext context, String templateName)
    {
        this.context = context;
        this.templateName = templateName;
    }

    public ReportPdfHtmlSourceDataDto setContext(TemplatingContext context)
    {
        this.context = context;
        return this;
    }

    public ReportPdfHtmlSourceDataDto setTemplateName(String templateName)
    {
        this.templateName = templateName;
        return this;
    }

    public TemplatingContext getContext()
    {
        return context;
    }

    public String getTemplateName()
    {
        return templateName;
    }
}
