/*
 * Runs an RMAN or SQL*Plus command against a discovered Oracle database host through a transporter
 * and turns the captured output into a success, failed or stopped response. executeCommand looks
 * up the bundled script for the requested command and turns the request parameters into a USING
 * clause. It then hands off to executeScript, which reattaches the database and discovery item,
 * uploads the script, builds the OS command line through getExecuteScriptCommand and runs it
 * through the abstract executeCommand. Subclasses supply only the command syntax and the transport
 * call, while upload, output capture and error classification stay here.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.CouldResolveServiceNameException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseLoginException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOracleRmanExecuteScriptService {

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Captures a single-quoted absolute path after USING, e.g. " USING '/u01/bk/cf.bkp'" gives
     * group 1 "/u01/bk/cf.bkp"; the match is greedy up to the last quote.
     */
    private static final Pattern USING_PATH_PATTERN = Pattern.compile("USING '(\\/.*)'");

    public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws OracleRmanExecuteScriptServiceException {
        try {
            String commandScript = getCommandScript(request.getCommand());
            // A null or empty list leaves params null, which both subclasses render as an empty
            // string; otherwise parameters are space-joined behind a leading space, so
            // ["'/u01/bk/cf.bkp'"] becomes " USING '/u01/bk/cf.bkp'".
            String paramsStr = CollectionUtils.isNullOrEmpty(request.getParams()) ? null :
                    MessageFormat.format(" USING {0}", String.join(" ", request.getParams()));

            return executeScript(request.getDatabase(), request.getType(), commandScript, paramsStr, request.getStopListener());
        } catch (OracleRmanExecuteScriptServiceException e) {
            // Rewraps the failure from executeScript, so the caller finds the underlying cause one
            // exception level deeper.
            throw new OracleRmanExecuteScriptServiceException(e);
        }
    }

    /**
     * Returns null when the command has no entry in COMMAND_SCRIPT_MAP; executeScript then uploads
     * nothing and the command is built without a script file.
     */
    private String getCommandScript(OracleRmanConstants.COMMAND command) {
        return OracleRmanConstants.COMMAND_SCRIPT_MAP.get(command);
    }

    /**
     * Any failure, including the login and service-name exceptions from handleErrorResponse,
     * leaves as an OracleRmanExecuteScriptServiceException with the original as its cause.
     */
    private ExecuteCommandResponse executeScript(
            OracleRmanDatabase database, OracleRmanConstants.COMMAND_TYPE type, String commandScript, String params, StopListener stopListener
    ) throws OracleRmanExecuteScriptServiceException {
        ByteArrayOutputStream scriptOutput = null;
        try {
            database = genericResolver.reattach(database);
            OracleRmanDiscoveryItem di = genericResolver.reattach(database.getDiscoveryItem());
            TransporterHost th = oracleRmanTransporterHostService.getTransporterByDi(di);
            // The OS username and password from the discovery item authenticate both the upload
            // and the execution.
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(di.getOsUsername())
                    .setPassword(di.getOsPassword());
            String command = getExecuteScriptCommand(type, di, commandScript, params);

            if (commandScript != null) {
                String scriptFile = "oraclerman/" + commandScript;

                // The Linux control file restore is special: the path from the USING clause is
                // written into the script instead of going on the command line, which is why the
                // Linux subclass drops params for this script. If params is null or holds no
                // quoted absolute path, nothing is uploaded.
                if (("restore-controlfile.rman".equals(commandScript)) && OracleRmanDiscoveryItem.TYPE.LINUX == di.getType()) {
                    if (params != null) {
                        Matcher matcher = USING_PATH_PATTERN.matcher(params);

                        if (matcher.find()) {
                            String path = matcher.group(1);

                            String scriptFileString = StreamUtils.readResourceAsString(scriptFile);
                            // Every &1 token in the resource text becomes the matched path, and
                            // the result is uploaded under the same name as the unmodified script.
                            scriptFileString = scriptFileString.replaceAll("&1", path);

                            try (InputStream inputStream = new ByteArrayInputStream(scriptFileString.getBytes())) {
                                alerter.l7info("oracle.rman.services.execute.upload", new Object[]{scriptFile, commandScript});
                                transporterDiscoveryService.uploadFile(th, credential, inputStream, commandScript, stopListener);
                            }
                        }
                    }
                } else {
                    // All other scripts, and this one on Windows, are streamed unchanged from the
                    // classpath resource under oraclerman/ and uploaded under their bare name.
                    try (InputStream inputStream = StreamUtils.getResourceAsStream(scriptFile)) {
                        alerter.l7info("oracle.rman.services.execute.upload", new Object[]{scriptFile, commandScript});
                        transporterDiscoveryService.uploadFile(th, credential, inputStream, commandScript, stopListener);
                    }
                }
            }

            alerter.l7info("oracle.rman.services.discovery.database.script.execute", new Object[]{commandScript});
            alerter.l7info("oracle.rman.services.execute.start", new Object[]{commandScript, database.getName()});
            scriptOutput = new ByteArrayOutputStream();
            // The subclass runs the command with 14400 as the timeout and writes everything it
            // prints into scriptOutput.
            com.company.product.services.transporter.discovery.call.ExecuteCommandResponse response =
                    executeCommand(th, credential, command, scriptOutput, 14400, stopListener);
            String output = scriptOutput.toString();

            // A run counts as failed when the transport reports failure or when the case-sensitive
            // text ERROR appears anywhere in the output, even with a zero exit code.
            if (response.isFailed() || isErrorResponse(output)) {
                alerter.error(Lang.get("oracle.rman.services.execute.failed", response.getExitCode(), output));
                // Throws for recognised login or name-resolution output, in which case no response
                // is returned and the exception leaves wrapped.
                handleErrorResponse(output);

                // A stopped run also goes through this branch, so stop is reported only after the
                // error checks above.
                if (response.isStopped()) {
                    return ExecuteCommandResponse.stopped(output, response.getExitCode());
                }

                return ExecuteCommandResponse.failed(output, response.getExitCode());
            }

            alerter.l7info("oracle.rman.services.execute.success", new Object[]{output});
            return ExecuteCommandResponse.success(output);
        } catch (Throwable t) {
            throw new OracleRmanExecuteScriptServiceException(t);
        } finally {
            if (scriptOutput != null) {
                try {
                    scriptOutput.close();
                } catch (IOException e) {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Tests the patterns in a fixed order, so output matching several gets the service-name
     * exception first; output matching none returns normally.
     */
    private void handleErrorResponse(String output) throws DatabaseLoginException, CouldResolveServiceNameException {
        if (OracleRmanUtils.isCouldResolveServiceName(output)) {
            throw new CouldResolveServiceNameException(Lang.get("oracle.rman.error.cannot.resolve"));
        } else if (OracleRmanUtils.isInvalidCredential(output)) {
            throw new DatabaseLoginException(Lang.get("oracle.rman.error.invalid.credentials"));
        } else if (OracleRmanUtils.isInsufficientPrivileges(output)) {
            throw new DatabaseLoginException(Lang.get("oracle.rman.error.insufficient.privileges"));
        }
    }

    /**
     * Builds the full OS command line; script is the bare script name or null, params the USING
     * clause or null.
     */
    protected abstract String getExecuteScriptCommand(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem oracleRmanDiscoveryItem, String script, String params);

    /**
     * Runs the built command on the transporter host, streaming output into outputStream; the
     * returned result's failed and stopped flags and exit code decide the response.
     */
    protected abstract com.company.product.services.transporter.discovery.call.ExecuteCommandResponse executeCommand(
            TransporterHost th, Credential credential, String scriptPath,
            OutputStream outputStream, Integer executeTimeout, StopListener stopListener)
            throws OracleRmanExecuteScriptServiceException;

    private boolean isErrorResponse(String response) {
        return response.contains("ERROR");
    }

}
