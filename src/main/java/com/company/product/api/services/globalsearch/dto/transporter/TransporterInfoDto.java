/*
 * Holds a hostname, job count, load figures and STATE. maxLoadFactor and additionalLoadFactor are
 * boxed and may be null, while jobs and currentTotalLoad read zero when unset.
 */
package com.company.product.api.services.globalsearch.dto.transporter;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterInfoDto {
    private String hostname;
    private int jobs;
    private Integer maxLoadFactor;
    private int currentTotalLoad;
    private Integer additionalLoadFactor;
    private ApiConstants.STATE state;
}
