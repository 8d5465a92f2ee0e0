package com.company.product.api.services.job.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CanMergeJobResponse {
    private String message;
    private boolean canMerge;
}
