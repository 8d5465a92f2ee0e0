/*
 * Reports a reboot as a STATE value with progress, a failure reason, the activities still running
 * and help text.
 */
package com.company.product.api.services.reboot.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * State of a requested reboot of the product.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RebootStateDto {
    public enum STATE {
        NONE,
        STOP_RUNNING_ACTIVITIES,
        STOP_RUNNING_ACTIVITIES_FAILED,
        REBOOTING,
        FAILED
    }

    private STATE state;
    private String failureReason;
    /**
     * An int, so it is 0 until set.
     */
    private int progress;
    private List<String> runningActivities;
    private String help;
    private boolean nas;
}
