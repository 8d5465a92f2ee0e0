/*
 * Carries the inputs for running a local process: a command line, the job and account it runs for,
 * and two flags, one marking a pre-job run and one asking for failure on error. It extends
 * AsyncSupportedRequest, and every setter returns the same instance so a request can be built in
 * one chained expression.
 */
package com.company.product.services.job.run.processing.service.script.call;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

public class RunLocalProcessRequest extends AsyncSupportedRequest {

    private String commandLine;

    private Job job;

    private AccountInfo accountInfo;

    /**
     * Both flags are primitive booleans, so getIsPreJob and getFailOnError return false until
     * their setters are called.
     */
    private boolean isPreJob;
    
    private boolean failOnError;

    public String getCommandLine() {
        return commandLine;
    }

    public RunLocalProcessRequest setCommandLine(String commandLine) {
        this.commandLine = commandLine;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public RunLocalProcessRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public RunLocalProcessRequest setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public boolean getFailOnError() {
        return failOnError;
    }

    public RunLocalProcessRequest setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
        return this;
    }

    public boolean getIsPreJob() {
        return isPreJob;
    }

    public RunLocalProcessRequest setIsPreJob(boolean isPreJob) {
        this.isPreJob = isPreJob;
        return this;
    }
}
