/*
 * Wraps the rows of a CSV report, each row an array of cell strings, together with a flag for
 * writing a byte order mark.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

public class ReportCsvSourceDataDto implements SourceDataDto
{

    private final List<String[]> rows;
    private boolean bom;

    public ReportCsvSourceDataDto setBom(boolean bom)
    {
        this.bom = bom;
        return this;
    }

    /**
     * @return the rows
     */
    public List<String[]> getRows()
    {
        return rows;
    }

    /**
     * @return the bom
     */
    public boolean isBom()
    {
        return bom;
    }

    public ReportCsvSourceDataDto(List<String[]> rows)
    {
        // The mark is on by default; call setBom(false) to turn it off.
        bom = true;
        this.rows = rows;
    }
}
