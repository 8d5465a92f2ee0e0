/*
 * Implements the script-execution steps of a job for VMware machines by passing each one to
 * GuestOperationService with the same machine and credential. Beyond plain delegation, the class
 * turns string content into a UTF-8 stream for upload and reorders the arguments for the error
 * processor. It also finds the guest temp folder by reading the TEMP variable. Prototype scope
 * gives every user its own instance.
 */
package com.company.product.hypervisors.shared.vmware.guest;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ErrorProcessor;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs guest script steps on VMware and vCloud machines through the guest operations of VMware
 * Tools (GuestOperationService). Every call opens its own session, so init prepares nothing.
 */
@Component("VmwareScriptExecution")
@Scope("prototype")
public class VmwareScriptExecution implements ScriptExecution {

    /**
     * The environment variable whose value getTempPathInGuest returns.
     */
    private static final String TEMP_VARIABLE = "TEMP";

    @Autowired
    private GuestOperationService guestOperationService;
    @Autowired
    private ErrorProcessor errorProcessor;

    /**
     * Nothing is prepared per machine or run context, so no call depends on init having run first.
     */
    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) {
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
                                       @N StopListener stopListener) throws Exception {
        // The returned exit value comes straight from the guest operation service.
        return guestOperationService.startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        // The string is encoded as UTF-8 bytes and sent through the stream overload of the
        // service.
        guestOperationService.uploadFile(vm, credential, new ByteArrayInputStream(content.getBytes(CommonConstants.UTF8_CHARSET)), pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        guestOperationService.uploadFile(vm, credential, stream, pathInGuest);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        return guestOperationService.downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        // The returned count is whatever the service reports for the copy to the caller's stream.
        return guestOperationService.downloadFileToOutputStream(vm, credential, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.deleteFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        // The error processor takes the exception first and the machine second.
        errorProcessor.processException(e, vm, actionName);
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] envVariableNames,
                                                   @N StopListener stoppedListener) throws Exception {
        // All requested names are read in one service call.
        return guestOperationService.readEnvironmentVariableInGuest(vm, credential, envVariableNames);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stoppedListener) throws Exception {
        // A single-name lookup: the first entry is the TEMP value, and a null result from the
        // service gives null.
        String[] variables = guestOperationService.readEnvironmentVariableInGuest(vm, credential, new String[]{TEMP_VARIABLE});
        return variables != null ? variables[0] : null;
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.createEmptyFile(vm, credential, pathInGuest);
    }
}
