/*
 * init finds the transporter host of the physical machine and keeps it in a field, so it must be
 * called before any other method; the prototype scope gives each bean request a new instance with
 * its own host. Later calls other than processException don't use the vm argument and work through
 * that host with the given credential, cast to Credential. Shell commands go through one private
 * execute with a fixed timeout, executeOrFail turns a failed response into an exception, and text
 * is encoded and decoded as UTF-8.
 */
package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs guest script steps on a physical Windows machine through the transporter installed on it;
 * every step is a command of cmd.exe run by that transporter, and files go through its upload.
 */
@Component("TransporterScriptExecution")
@Scope("prototype")
public class TransporterScriptExecution implements ScriptExecution {

    /**
     * 86400 seconds, one day, applied to every command.
     */
    private static final int COMMAND_TIMEOUT_SECONDS = 86400;
    private static final String TEMP_VARIABLE = "TEMP";

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    private ErrorProcessor errorProcessor;
    private TransporterHost transporterHost;

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        // vm must be a PhysicalMachine, or the cast throws ClassCastException.
        transporterHost = physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) vm);
        if (transporterHost == null) {
            // Thrown without a power state, since none is known here.
            throw new ServiceConfigurationException();
        }
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
                                       @N StopListener stopListener) throws Exception {
        // Example: program run.cmd with arguments -x gives the command run.cmd -x; with null or
        // empty arguments the path runs alone, with no trailing space.
        String command = arguments == null || arguments.isEmpty() ? programPath : programPath + " " + arguments;
        // Output is discarded, since no stream is passed; only the exit code is returned, and the
        // stop listener is passed on.
        return execute(credential, command, null, stopListener).getExitCode();
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        // The string is encoded as UTF-8 and sent through the stream overload.
        uploadFile(vm, credential, new ByteArrayInputStream(content.getBytes(CommonConstants.UTF8_CHARSET)), pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        transporterDiscoveryService.uploadFile(transporterHost, (Credential) credential, stream, pathInGuest, null);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadFileToStream(vm, credential, pathInGuest, out);
        // Decoded as UTF-8, the same charset the string uploadFile encodes with.
        return new String(out.toByteArray(), CommonConstants.UTF8_CHARSET);
    }

    /**
     * Returns the number of bytes written to outputStream.
     */
    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        // The counter wraps the caller's stream, so the byte count can be returned without
        // buffering the file.
        CountingOutputStream counting = new CountingOutputStream(outputStream);
        // The file is read by printing it with type; any failed command, whatever the cause, is
        // reported as FileNotFoundException, and no stop listener is passed.
        if (execute(credential, "type \"" + pathInGuest + "\"", counting, null).isFailed()) {
            throw new FileNotFoundException(pathInGuest);
        }
        return counting.getCount();
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // /s removes the whole tree and /q skips the confirmation prompt, so the command does not
        // wait for input.
        executeOrFail(credential, "rmdir /s /q \"" + pathInGuest + "\"");
    }

    /**
     * A folder that exists already is made again, empty.
     */
    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // The & runs mkdir whether or not the if matched; rmdir clears the old contents only when
        // the path exists.
        executeOrFail(credential, "(if exist \"" + pathInGuest + "\" rmdir /s /q \"" + pathInGuest + "\") & mkdir \"" + pathInGuest + "\"");
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Redirecting type nul creates the file with zero bytes, or truncates it if it exists.
        executeOrFail(credential, "type nul > \"" + pathInGuest + "\"");
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        errorProcessor.processException(e, vm, actionName);
    }

    /**
     * The values in the order of the names; a variable that is not set gives null.
     */
    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] envVariableNames,
                                                   @N StopListener stoppedListener) throws Exception {
        // One command per name. Example: for TEMP and X, where X is not set, cmd echoes %X%
        // literally, which matches the pattern and becomes null.
        String[] values = new String[envVariableNames.length];
        for (int i = 0; i < envVariableNames.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            execute(credential, "echo %" + envVariableNames[i] + "%", out, stoppedListener);
            // trim drops the line break that echo ends with.
            String value = new String(out.toByteArray(), CommonConstants.UTF8_CHARSET).trim();
            values[i] = value.equals("%" + envVariableNames[i] + "%") ? null : value;
        }
        return values;
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stoppedListener) throws Exception {
        // Reads TEMP through the same path, so an unset TEMP gives null.
        return readEnvironmentVariableInGuest(vm, credential, new String[]{TEMP_VARIABLE}, stoppedListener)[0];
    }

    private ExecuteCommandResponse execute(Identifiable credential, String command, @N OutputStream out, @N StopListener stopListener)
            throws Exception {
        // Every command, whatever its caller, uses the host set in init and the same timeout.
        return transporterDiscoveryService.executeCommand(transporterHost, (Credential) credential, command, out, COMMAND_TIMEOUT_SECONDS,
                stopListener);
    }

    private void executeOrFail(Identifiable credential, String command) throws Exception {
        ExecuteCommandResponse response = execute(credential, command, null, null);
        // The exception message is the response's toString, the only detail kept about the
        // failure.
        if (response.isFailed()) {
            throw new Exception(response.toString());
        }
    }
}
