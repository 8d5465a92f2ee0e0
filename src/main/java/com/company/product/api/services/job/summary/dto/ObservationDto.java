/*
 * One chart sample: a timestamp, a value, an optional second value, event flags, a sample count
 * and an id. The constructors chain, each longer one calling a shorter one and then setting its
 * extra fields. Any field a caller leaves out keeps its Java default, which is 0, or null for
 * timestamp and id.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One point of a data copy chart: the amount copied (value uncompressed, value1 as sent) or the
 * speed (value), with the events flags and the number of samples merged into it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ObservationDto {
    private DateTime timestamp;
    private long value;
    private long value1;
    private int events;
    private int sampleCount;
    private Long id;

    public ObservationDto() {
    }

    public ObservationDto(DateTime timestamp, long value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public ObservationDto(DateTime timestamp, long value, long value1) {
        this(timestamp, value);
        this.value1 = value1;
    }

    /**
     * The four-argument call has only this overload, so events and sampleCount are set while
     * value1 stays 0.
     */
    public ObservationDto(DateTime timestamp, long value, int events, int sampleCount) {
        this(timestamp, value);
        this.events = events;
        this.sampleCount = sampleCount;
    }

    public ObservationDto(DateTime timestamp, long value, long value1, int events, int sampleCount) {
        this(timestamp, value, value1);
        this.events = events;
        this.sampleCount = sampleCount;
    }

    /**
     * With five arguments this overload competes with the (value, value1, events, sampleCount)
     * one. A last argument typed int, such as 4, selects that one, since int cannot box to Long. A
     * last argument of 4L cannot narrow to int, so it selects this one.
     */
    public ObservationDto(DateTime timestamp, long value, int events, int sampleCount, Long id) {
        this(timestamp, value, events, sampleCount);
        this.id = id;
    }

    public ObservationDto(DateTime timestamp, long value, long value1, int events, int sampleCount, Long id) {
        this(timestamp, value, value1, events, sampleCount);
        this.id = id;
    }
}
