/*
 * Describes one collection of a transporter's files: the transporter to read from, the stream the
 * files are written to, and the callback checked to stop early. Optional start and end times
 * narrow the logs. The stream and callback are left out of toString.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Streams a transporter's log files, or its repository metadata, into the output stream. The
 * dates, in seconds since the epoch, limit the logs; null leaves that side open.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CollectTransporterFilesRequest {
    private TransporterHostInfo transporter;
    @ToString.Exclude
    private OutputStream outputStream;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    private Long startDateUnixTime;
    private Long endDateUnixTime;

    /**
     * Both dates stay null here, so every log on the transporter is in range until a setter or the
     * other constructor sets a bound.
     */
    public CollectTransporterFilesRequest(TransporterHostInfo transporter, OutputStream outputStream, StopCheckCallback stopCheckCallback) {
        this.transporter = transporter;
        this.outputStream = outputStream;
        this.stopCheckCallback = stopCheckCallback;
    }

    /**
     * Delegates to the three-argument constructor and then sets the bounds. Either bound may be
     * null, for example a start with no end takes everything from that time on.
     */
    public CollectTransporterFilesRequest(TransporterHostInfo transporter, OutputStream outputStream, StopCheckCallback stopCheckCallback,
                                          Long startDateUnixTime, Long endDateUnixTime) {
        this(transporter, outputStream, stopCheckCallback);
        this.startDateUnixTime = startDateUnixTime;
        this.endDateUnixTime = endDateUnixTime;
    }
}
