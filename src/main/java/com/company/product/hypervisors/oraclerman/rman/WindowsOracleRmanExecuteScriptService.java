/*
 * Windows variant of the script service: it builds one line of steps joined with & that sets the
 * NLS values and ORACLE_SID and then runs rman or sqlplus. The line goes to the transporter's
 * generic executeCommand, and the OS credentials are used only for that call.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.OutputStream;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowsOracleRmanExecuteScriptService extends AbstractOracleRmanExecuteScriptService {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Placeholders are {0} SID, {1} DB user, {2} DB password, {3} bare script name, {4} params;
     * params are kept even for restore-controlfile.rman, whose upload on Windows is unmodified.
     */
    @Override
    protected String getExecuteScriptCommand(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem oracleRmanDiscoveryItem, String script, String params) {
        String command;

        switch (type) {
            case RMAN_COMMAND:
                // exit is echoed into rman's input, and {3} follows as a separate step after it.
                command = "set ORACLE_SID={0} & echo exit | rman target {1}/{2} & {3}";
                break;
            case RMAN_SCRIPT:
                command = "set ORACLE_SID={0} & rman target {1}/{2} cmdFile={3} {4}";
                break;
            case SQL_SCRIPT:
                command = "set ORACLE_SID={0} & echo exit | sqlplus {1}/{2} as sysdba @{3}";
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        // Prepended for every type, e.g. SID ORCL, user sys, script backup.rman and no params give
        // " SET NLS_LANG=AMERICAN & SET NLS_DATE_FORMAT=YYYY-MM-DD HH24:MI:SS & set
        // ORACLE_SID=ORCL & rman target sys/<formatted password> cmdFile=backup.rman ".
        command = " SET NLS_LANG=AMERICAN & SET NLS_DATE_FORMAT=YYYY-MM-DD HH24:MI:SS & " + command;
        String password = StringUtils.isNotEmpty(oracleRmanDiscoveryItem.getDbUsername()) ? OracleRmanUtils.formatConnectionValue(oracleRmanDiscoveryItem.getDbPassword()) : "";

        return MessageFormat.format(
                command,
                oracleRmanDiscoveryItem.getDatabaseSid(),
                oracleRmanDiscoveryItem.getDbUsername(),
                password,
                script != null ? script : "",
                params != null ? params : ""
        );
    }

    @Override
    protected ExecuteCommandResponse executeCommand(TransporterHost th, Credential credential, String scriptPath,
                                                    OutputStream outputStream, Integer executeTimeout, StopListener stopListener)
            throws OracleRmanExecuteScriptServiceException {
        try {
            // The command string goes to the transporter unchanged, with the timeout and stop
            // listener the base class supplied.
            return transporterDiscoveryService.executeCommand(th, credential, scriptPath, outputStream, executeTimeout, stopListener);
        } catch (Throwable t) {
            throw new OracleRmanExecuteScriptServiceException(t);
        }
    }

}
