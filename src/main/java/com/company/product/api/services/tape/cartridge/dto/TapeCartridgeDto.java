/*
 * Describes one cartridge for display: its identity (uuid, vid, name, barcode, label), contents
 * and status enums, location and media pool by id and name, the dates of key transitions, space
 * counts, the device and container it sits in, and its lock flags and reasons.
 */
package com.company.product.api.services.tape.cartridge.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A tape cartridge: what it holds, where it is and how it is locked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeCartridgeDto {
    private String uuid;
    private String vid;
    private String name;
    private String barcode;
    private String label;
    private ApiConstants.TAPE_CARTRIDGE_CONTENTS contents;
    private ApiConstants.TAPE_CARTRIDGE_STATUS status;
    private ApiConstants.TAPE_CARTRIDGE_STATE state;
    private ApiConstants.TAPE_CARTRIDGE_STATE_INFO stateInfo;
    private ApiConstants.TAPE_CARTRIDGE_TYPE type;
    /**
     * locationId and mediaPoolId are primitive longs, so an unset value reads as 0 rather than
     * null, unlike the boxed deviceId.
     */
    private long locationId;
    private String locationName;
    private long mediaPoolId;
    private String mediaPoolName;
    private DateTime lastWritten;
    private DateTime overWritable;
    private DateTime protectedDate;
    private DateTime retiredDate;
    private DateTime markedAsFreeDate;
    private DateTime markedAsCleaningDate;
    private boolean readOnly;
    private long capacity;
    private long freeSpace;
    private long usedSpace;
    private int numberOfBackups;
    private int numberOfSavePoints;
    /**
     * The move source and the move target are each a container type plus a boxed index, and either
     * half may be null.
     */
    private ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE moveFromContainerType;
    private Integer moveFromContainerIndex;
    private ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE moveToContainerType;
    private Integer moveToContainerIndex;
    private Long deviceId;
    private String deviceName;
    private String userDesignatedDeviceName;
    private String deviceCustomName;
    private ApiConstants.TAPE_DEVICE_TYPE deviceType;
    private Integer containerIndex;
    private ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE containerType;
    private Boolean attachedDevice;
    /**
     * The device's lock reasons are kept apart from the cartridge's own lockReasons, beside the
     * lockedShared and lockedExclusive flags.
     */
    private Collection<ApiConstants.LOCK_REASON> lockDeviceReasons;
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
