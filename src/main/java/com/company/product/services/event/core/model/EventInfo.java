/*
 * Fixed summary of one event: its name, title, text, time added, job id and one related entity
 * identifier. The fields are set only by the constructor and have no accessors.
 */
package com.company.product.services.event.core.model;

import org.joda.time.DateTime;

public class EventInfo {
    private String name;
    private String title;
    private String text;
    private DateTime added;
    private Long jobId;
    private String relatedVid;


    public EventInfo(String name, String title, String text, DateTime added, Long jobId, String relatedVid) {
        this.name = name;
        this.title = title;
        this.text = text;
        this.added = added;
        this.jobId = jobId;
        this.relatedVid = relatedVid;
    }

}
