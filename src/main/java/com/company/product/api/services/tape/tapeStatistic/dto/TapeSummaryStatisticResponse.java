package com.company.product.api.services.tape.tapeStatistic.dto;

public class TapeSummaryStatisticResponse {
}
