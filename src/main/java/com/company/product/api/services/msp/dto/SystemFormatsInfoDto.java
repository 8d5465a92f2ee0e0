/*
 * An installation's display settings: its clock, short and long date formats, first weekday and
 * decimal symbol as ApiConstants enums, plus a default timezone string.
 */
package com.company.product.api.services.msp.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Time, date and number formats of an installation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SystemFormatsInfoDto {
    private ApiConstants.CLOCK_FORMAT clockFormat;
    private ApiConstants.SHORT_DATE_FORMAT shortDateFormat;
    private ApiConstants.LONG_DATE_FORMAT longDateFormat;
    private ApiConstants.FIRST_DAY_OF_WEEK firstDayOfWeek;
    private ApiConstants.DECIMAL_SYMBOL decimalSymbol;
    private String defaultTimezone;
}
