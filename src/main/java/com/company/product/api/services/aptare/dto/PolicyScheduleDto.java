package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PolicyScheduleDto {
}
