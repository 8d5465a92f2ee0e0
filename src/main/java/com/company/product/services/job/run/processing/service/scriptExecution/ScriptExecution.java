/*
 * Defines the operations for running scripts in a guest machine: setting up against a job run
 * context, starting a program, moving files in and out, creating and deleting folders or empty
 * files, reading environment variables, finding the temp path and handling exceptions. Every
 * method takes the target machine as an Identifiable. All methods except init and processException
 * also take a credential.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.InputStream;
import java.io.OutputStream;

public interface ScriptExecution {

    void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception;

    /**
     * The program path and its arguments are passed as separate strings, with a StopListener for
     * the run.
     */
    Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
            StopListener stopListener) throws Exception;

    void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception;

    void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception;

    String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;
    
    int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream)
            throws Exception;

    void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    void processException(Identifiable vm, Exception e, String actionName) throws Exception;

    String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] envVariableNames,
            StopListener stoppedListener) throws Exception;

    String getTempPathInGuest(Identifiable vm, Identifiable credential, StopListener stoppedListener) throws Exception;

    void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

}
