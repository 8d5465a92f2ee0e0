/*
 * Shared base for the Exchange recovery services: it defines where the Exchange PowerShell and
 * batch resources live locally, where they are placed on the Windows host, and how a script's
 * response is turned into a result or an exception. Each instance builds a common upload list of
 * two DLLs plus four helper scripts, which subclasses copy and extend before uploading.
 * processResponse is the single check point after a script run: it returns the parsed response
 * when the code is zero and otherwise throws a CommonException carrying a localized message and
 * any warnings.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractExchangeService extends RtsItemRecoveryService {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("WindowsAgentService")
    protected AgentService windowsAgentService;

    public static final String RESOURCE_FOLDER = "scripting/olr/exchange/";
    public static final String EXCHANGE_FOLDER_NAME = "vendor_exchange";
    public static final String SCRIPT_FOLDER = String.format("c:/%s/", EXCHANGE_FOLDER_NAME);
//   Instead of c:/ shared to C$
    public static final String SMB_FOLDER = String.format("smb://{0}/C$/%s/", EXCHANGE_FOLDER_NAME);

    public static final String PSRUNNER_BAT = "psrunner.bat";
    public static final String COMMAND_LINE_EXCECUTOR_PSM1 = "command-line-executor.psm1";
    public static final String INVOKE_COMMEND_LINE_JOB_EXCECUTOR_PSM1 = "invoke-command-line-job-executor.psm1";
    public static final String EXCHANGE_SERVICE_PSM1 = "exchange-service.psm1";

    public static final String EXCHANGE_DLL = "Exchange.dll";
    public static final String MICROSOFT_EXCHANGE_WEBSERVICES_DLL = "Microsoft.Exchange.WebServices.dll";

    /**
     * Declared before commonScripts so it is already filled when the initializer block below
     * appends it; field initializers and initializer blocks run in textual order.
     */
    protected final List<RecoveryScript> clearTempRecoveringDataScripts = getClearTempRecoveringDataScripts();

    protected final List<RecoveryScript> commonScripts = getCommonScripts();

    private static final String MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK = "MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK";
        
    {
        commonScripts.addAll(clearTempRecoveringDataScripts);
    }

    private List<RecoveryScript> getClearTempRecoveringDataScripts(){
        List<RecoveryScript> scripts = new ArrayList<>();

        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + PSRUNNER_BAT));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + EXCHANGE_SERVICE_PSM1));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + COMMAND_LINE_EXCECUTOR_PSM1));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + INVOKE_COMMEND_LINE_JOB_EXCECUTOR_PSM1));

        return scripts;
    }

    private List<RecoveryScript> getCommonScripts(){
        List<RecoveryScript> scripts = new ArrayList<>();

        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + MICROSOFT_EXCHANGE_WEBSERVICES_DLL));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + EXCHANGE_DLL));

        return scripts;
    }

    /**
     * Used where only the success check matters: the parsed body is dropped and a non-zero code
     * still throws.
     */
    protected void processResponse(ExecuteScriptResponse response) {
        processResponse(response, Object.class);
    }

    /**
     * Parses the raw response into the requested type and returns it only for code 0; every other
     * code throws, so callers never see a failed ScriptResponse.
     */
    protected <T> ScriptResponse<T> processResponse(ExecuteScriptResponse response, Class<T> type) {
        ScriptResponse<T> scriptResponse = response.parseResponse(type);

        switch (scriptResponse.getCode()) {
            case 0:
                return scriptResponse;
            default:
                // A script may embed this key in its message; it is swapped for the localized
                // certificate export text, rendered through the event renderer, and stored back on
                // the response before the error message is built from it.
                if (scriptResponse.getMessage().contains(MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK)) {
                    String localizedEventMessage = EventRenderingUtils.renderEventText(
                            scriptResponse.getMessage().replace(MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK,
                                    Lang.get("services.rts.exchange.recovery.error.msg.export.certificates.text")
                            ), null, false);
                    scriptResponse.setMessage(localizedEventMessage);
                }
                throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, getResponseErrorMessage(scriptResponse));
        }
    }

    /**
     * Wraps the script message in the localized general error text, trims repeated trailing dots,
     * and appends warnings in brackets joined by semicolons, e.g. warnings a and b give
     * "...[a;b]"; with no warnings nothing is appended.
     */
    private <T> String getResponseErrorMessage(ScriptResponse<T> scriptResponse) {
        String message = StringUtils.removeDuplicatedEndingDots(Lang.get("services.rts.exchange.general.error",
                scriptResponse.getMessage()));

        if (!scriptResponse.getWarnings().isEmpty()) {
            message += '[' + String.join(";", scriptResponse.getWarnings()) + ']';
        }

        return message;
    }
}
