package com.company.product.api.services.activity.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityDetailDto {
    private String content;
    private DateTime created;
    private Long id;
    private String initiator;
    private String initiatorName;
    private DateTime lastRunDateTime;
    private String name;
    private String source;
    private Long sourceId;
    private String specificActivityRunType;
    private String specificType;
    private String specificUuid;
    private String status;
    private String statusDesc;
    private String target;
    private Long targetId;
    private String type;
}
