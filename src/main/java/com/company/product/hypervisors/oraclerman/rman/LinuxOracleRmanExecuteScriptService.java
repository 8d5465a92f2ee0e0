/*
 * Builds shell command lines that run an RMAN command, an RMAN script or a SQL*Plus script as an
 * OS user on a Linux host, and runs such a line through the transporter service.
 * getExecuteScriptCommand picks a MessageFormat template by command type and fills it with quoted
 * OS credentials, SID, database login, script path and parameters; executeCommand sends a finished
 * line and wraps any failure.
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
public class LinuxOracleRmanExecuteScriptService extends AbstractOracleRmanExecuteScriptService {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Override
    protected String getExecuteScriptCommand(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem oracleRmanDiscoveryItem, String script, String params) {
        String command;

        switch (type) {
            case RMAN_COMMAND:
                // In a MessageFormat pattern a doubled single quote yields one literal quote, so
                // this becomes printf '%s\n' with the OS password piped into su.
                command = "printf ''%s\\n'' {1} | su - {0} -c \"export ORACLE_SID={2}; rman target {3}/{4}\"";
                break;
            case RMAN_SCRIPT:
                // sudo -S reads the password from stdin; making the script readable first lets the
                // switched user open it, and && skips the run if chmod fails.
                command = "printf ''%s\\n'' {1} | sudo -S chmod 644 {5} && " +
                        "printf ''%s\\n'' {1} | su - {0} -c \"export NLS_LANG=AMERICAN; export NLS_DATE_FORMAT=''YYYY-MM-DD HH24:MI:SS''; export ORACLE_SID={2}; " +
                        "rman target {3}/{4} cmdFile={5} {6}\"";
                break;
            case SQL_SCRIPT:
                command = "printf ''%s\\n'' {1} | sudo -S chmod 644 {5} && " +
                        "printf ''%s\\n'' {1} | su - {0} -c \"export ORACLE_SID={2} && sqlplus {3}/{4} as sysdba @{5}\"";
                break;
            default:
                // Any type other than these three is rejected.
                throw new FeatureNotSupportedException();
        }

        // The password is only filled in when a database username exists; otherwise both become ''
        // and the inner shell sees target /.
        String password = StringUtils.isNotEmpty(oracleRmanDiscoveryItem.getDbUsername()) ? OracleRmanUtils.formatConnectionValue(oracleRmanDiscoveryItem.getDbPassword()) : "";

        return MessageFormat.format(
                command,
                quote(oracleRmanDiscoveryItem.getOsUsername()),
                quote(oracleRmanDiscoveryItem.getOsPassword()),
                quoteForSu(oracleRmanDiscoveryItem.getDatabaseSid()),
                quoteForSu(oracleRmanDiscoveryItem.getDbUsername()),
                quoteForSu(password),
                script != null ? "/opt/examplevendor/transporter/" + script : "",
                params != null && !"restore-controlfile.rman".equals(script) ? params : ""
        );
    }

    /**
     * The value as one word of the shell line: in single quotes, each single quote in it closed, escaped and reopened.
     */
    private static String quote(String value) {
        // Example: O'Brien becomes 'O'\''Brien', and null becomes ''.
        return "'" + StringUtils.defaultString(value).replace("'", "'\\''") + "'";
    }

    /**
     * The value as one word of the line that su hands to the user's shell, which stands in double quotes of the outer
     * line: quoted for the inner shell, then with the characters the outer double quotes still read escaped.
     */
    private static String quoteForSu(String value) {
        // Backslash, double quote, $ and backtick keep their meaning inside double quotes, so each
        // gets a backslash. Example: a$b becomes 'a$b', then 'a\$b'; the outer shell removes the
        // backslash.
        return quote(value).replaceAll("[\\\\\"$`]", "\\\\$0");
    }

    @Override
    protected ExecuteCommandResponse executeCommand(TransporterHost th, Credential credential, String scriptPath,
                                                    OutputStream outputStream, Integer executeTimeout, StopListener stopListener)
            throws OracleRmanExecuteScriptServiceException {
        try {
            // The whole line is passed as the single argument after -c.
            return transporterDiscoveryService.executeCommandLinux(th, credential, new String[]{"-c", scriptPath}, outputStream, executeTimeout, stopListener);
        } catch (Throwable t) {
            // Every Throwable, errors included, is wrapped, so callers handle one exception type.
            throw new OracleRmanExecuteScriptServiceException(t);
        }
    }

}
