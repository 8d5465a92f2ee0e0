package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MappedItemDto {
    private int componentMappings;
    private Set<String> networks;
    private String parentVid;
    private long allocatedKb;
    private String connectionType;
    private String diName;
    private String diVid;
    private Long journalSize;
    private DateTime lastSavepointTimestamp;
    private String localizedLastSavepointBackupType;
    private String name;
    private String parentName;
    private String path;
    private ApiConstants.JOB_OBJECT_POWER_STATE powerState;
    private String rpo;
    private int savepointCount;
    private DateTime savepointTimestamp;
    private int selectedFolderCount;
    private long sizeKb;
    private Set<String> storages;
    private String subType;
    private String vid;
}
