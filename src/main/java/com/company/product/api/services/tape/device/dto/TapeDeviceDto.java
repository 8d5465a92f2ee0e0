/*
 * One shape for any tape device in lists and details: identity, transporter, compression and block
 * size, location, media pool and offline location, cartridge count or current cartridge, state
 * enums, edit and lock flags, the start and progress of a running operation, and the latest alert.
 */
package com.company.product.api.services.tape.device.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A tape device with its state, for lists and details.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeDeviceDto {
    public enum STATUS {
        NONE,
        UPDATING
    }

    /**
     * CHANGE_STATUS tracks pending create, recreate or change work separately from STATUS, which
     * marks only NONE or UPDATING.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        RECREATE_PENDING,
        CHANGE_PENDING
    }

    private Long id;
    private String uuid;
    private String vid;
    private String name;
    private String deviceName;
    private String path;
    private Long transporterId;
    private String transporterName;
    private ApiConstants.TAPE_DEVICE_TYPE type;
    private ApiConstants.TAPE_COMPRESSION compression;
    private Integer blockSize;
    private Long locationId;
    private String locationName;
    private Long mediaPoolId;
    private String mediaPoolName;
    private Long offlineLocationId;
    private String offlineLocationName;
    private int tapeCartridgeCount;
    private Long tapeCartridgeId;
    private String tapeCartridgeName;
    private Boolean attached;
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    private boolean wasCreated;
    private boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private boolean preventModification;
    private boolean lockedShared;
    private boolean lockedExclusive;
    private List<ApiConstants.LOCK_REASON> lockReasons;
    private DateTime operationStart;
    /**
     * operationStartRelative and progress are primitives, so 0 cannot be told apart from unset,
     * while operationStart is a DateTime that may be null.
     */
    private long operationStartRelative;
    private int progress;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
