/*
 * Fluent request for posting an existing event holder. It is tagged with an event source and
 * carries its job, job execution and event parameters, plus an alerter and an optional run-as
 * account. Setters return this so the request can be built in one chain. No field is required or
 * checked here, so anything not set reads back as null.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;

public class PostEventRequest {

    private PluginEventHolder holder;
    /**
     * Where the event comes from, taken from the EventConstants.SOURCE values.
     */
    private EventConstants.SOURCE source;
    private Alerter alerter;
    private AccountInfo accountInfo; // leave to null if no runAs and to enforce runAs provide the info
    /**
     * The job and execution are held apart from eventParameters, which also exposes getJob and
     * getJobExecution. Nothing here keeps the two in step.
     */
    private Job job;
    private JobExecution jobExecution;
    private EventParameters eventParameters;

    public PluginEventHolder getHolder() {
        return holder;
    }

    public PostEventRequest setHolder(PluginEventHolder holder) {
        this.holder = holder;
        return this;
    }

    public EventConstants.SOURCE getSource() {
        return source;
    }

    public PostEventRequest setSource(EventConstants.SOURCE source) {
        this.source = source;
        return this;
    }

    public Alerter getAlerter() {
        return alerter;
    }

    public PostEventRequest setAlerter(Alerter alerter) {
        this.alerter = alerter;
        return this;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public PostEventRequest setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public PostEventRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public PostEventRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public EventParameters getEventParameters() {
        return eventParameters;
    }

    public PostEventRequest setEventParameters(EventParameters eventParameters) {
        this.eventParameters = eventParameters;
        return this;
    }
}
