/*
 * Holds one tenant's registered schedules in a LinkedHashMap, so iterating them follows the order
 * they were put in; the getter hands out the map itself, and callers change it directly.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.util.schedule.model.ScheduleMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The schedules of one tenant, keyed by uuid. The owning service guards every access with its
 * lock.
 */
public class ScheduleHolder {
    private final AbstractScheduleService service;
    private final Map<String, ScheduleMetadata> uuidToSchedule = new LinkedHashMap<>();

    public ScheduleHolder(AbstractScheduleService service) {
        this.service = service;
    }

    public Map<String, ScheduleMetadata> getUuidToSchedule() {
        return uuidToSchedule;
    }
}
