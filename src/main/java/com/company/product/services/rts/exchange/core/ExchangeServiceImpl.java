/*
 * Serves Exchange item recovery through the Windows agent of a session. Every call builds a
 * ServiceRequest that names a method of the Exchange service script and runs it with the host's
 * account. The request is uploaded with the shared scripts, the script is run, and its data comes
 * back as a list of maps. run wraps each call, checking for a running script first and removing
 * the uploaded scripts afterwards, whether the call succeeds or fails. The maps are then turned
 * into folders or typed Exchange items. Item listings page by start and limit, and the total they
 * report is estimated from the page size.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.operations.ExchangeRecoveryOperation;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.ScriptRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exchange item recovery through the agent of an agent session: the Exchange service script reads
 * the mailboxes and items of the database files on the mounted disks, and the databases and
 * mailboxes of the Exchange server on the machine. Each call runs the script with a JSON request
 * naming its method; the items come back as JSON objects.
 */
@Service
public class ExchangeServiceImpl extends AbstractExchangeService implements ExchangeService {

    /**
     * File the Export method writes into the script folder on the machine. download then copies it
     * from there.
     */
    private static final String EXPORT_FILE_NAME = "export.pst";
    /**
     * Request file name of a default RecoveryScript, which every ServiceRequest uses.
     */
    private static final String REQUEST_FILE_NAME = new RecoveryScript().getRequestFileName();

    @Autowired
    private ExchangeRecoveryOperation exchangeRecoveryOperation;

    @Override
    public List<Folder> getDatabases(AgentSessionContext context) {
        // Database folders are built without a type.
        return toFolders(run(context, new ServiceRequest("GetDatabases")), null);
    }

    @Override
    public List<Folder> getMailboxes(AgentSessionContext context, String edbPath, String token) {
        // The database file path is converted for the session's machine, and the token is passed
        // as the search condition.
        ServiceRequest request = new ServiceRequest("GetMailboxes");
        request.setEdbPath(RtsUtils.convertPath(context, edbPath));
        request.setSearchCondition(token);
        return toFolders(run(context, request), Folder.TYPE.MAILBOX);
    }

    @Override
    public List<Folder> getTargetMailboxes(AgentSessionContext context, String email) {
        // The email is passed to the script as it is. The results are typed as user mailboxes.
        ServiceRequest request = new ServiceRequest("GetTargetMailboxes");
        request.setEmail(email);
        return toFolders(run(context, request), Folder.TYPE.USER_MAILBOX);
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto searchDto) {
        // Lists the folders under the given paths of the database, paged like getItems.
        return getItems(context, "GetFolders", searchDto.getEdbPath(), searchDto.getPaths(), searchDto.getStart(), searchDto.getLimit(),
                searchDto.getSearchCondition());
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext context, String edbPath, Integer start,
                                                                            Integer limit, String searchCondition) {
        // No paths are given here, so the script receives null paths.
        return getItems(context.getAgentSessionContext(), "GetItems", edbPath, null, start, limit, searchCondition);
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto searchDto) {
        return getItems(context, "GetItems", searchDto.getEdbPath(), searchDto.getPaths(), searchDto.getStart(), searchDto.getLimit(),
                searchDto.getSearchCondition());
    }

    /**
     * The script exports the items into a file on the machine, which is copied into a temporary
     * file that the caller sends and deletes.
     */
    @Override
    public File download(DownloadRequest request) throws ItemRecoveryManagementException {
        // Accepts both a virtual mount session and an agent session, and fails before any file is
        // created when the session is neither.
        AgentSessionContext context = getAgentContext(request.getSessionUuid());
        File file = null;
        try {
            ServiceRequest scriptRequest = new ServiceRequest("Export");
            scriptRequest.setPaths(convertPaths(context, request.getPaths()));
            // The export path is on the machine, while the temporary file below is local.
            scriptRequest.setExportPath(SCRIPT_FOLDER + EXPORT_FILE_NAME);
            // Created before the script runs, so that the catch block can delete it on any later
            // failure.
            file = File.createTempFile("exchange-download", ".pst");
            RtsUtils.checkRunningScript(context, alerter);
            try {
                execute(context, scriptRequest);
                try (OutputStream stream = new FileOutputStream(file)) {
                    windowsAgentService.downloadToStream(context.getHostInfo(), SCRIPT_FOLDER + EXPORT_FILE_NAME, stream);
                }
            } finally {
                RtsUtils.removeScriptsWindows(context, SMB_FOLDER, alerter);
            }
            return file;
        } catch (Throwable t) {
            // On failure the partial temporary file is deleted. On success the caller owns the
            // file.
            if (file != null) {
                file.delete();
            }
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public void clearTempRecoveringData(String destinationFolder) {
        // The destination folder is used as the session key. When it names no session, nothing
        // runs.
        AgentSessionContext context = getSessionContext(destinationFolder);
        if (context != null) {
            run(context, new ServiceRequest("ClearTempRecoveringData"));
        }
    }

    @Override
    public String recover(ExchangeRecoveryRequest request) {
        // A missing session is rejected before the recovery operation runs.
        AgentSessionContext context = getSessionContext(request.getSessionUuid());
        if (context == null) {
            throw new FeatureNotSupportedException(Lang.get("services.rts.error.no.session.state", request.getSessionUuid()));
        }
        return exchangeRecoveryOperation.run(context, request);
    }

    /**
     * Reads the item at the path of the virtual mount session, with all its properties, as a
     * finished operation of the session whose result lists the item.
     */
    @Override
    public String getExtendedInfo(String id, String type) {
        // Registers a finished-or-failed operation in the session and returns its id, so the item
        // is read later through the session's operation results. The type argument is converted
        // and used as the single item path.
        VirtualMountSessionContext context = getSessionContext(id);
        if (context == null) {
            throw new FeatureNotSupportedException(Lang.get("services.rts.error.no.session.state", id));
        }
        ItemRecoveryOperation operation = new ItemRecoveryOperation(true);
        synchronized (context.getLOCK()) {
            // The operation is registered under the session lock before the script runs, so it is
            // visible while it is still in progress.
            context.getOperations().put(operation.getId(), operation);
        }
        try {
            ServiceRequest request = new ServiceRequest("GetItem");
            request.setPaths(convertPaths(context.getAgentSessionContext(), Collections.singletonList(type)));
            List<ExchangeItem> items = toItems(run(context.getAgentSessionContext(), request));
            RestorableItem[] objects = items.toArray(new RestorableItem[0]);
            synchronized (context.getLOCK()) {
                // The items found become the result, and the number of items found is their count.
                // Writing the result under the lock keeps readers of the session from seeing it
                // half set.
                operation.setResult(new FlrSessionListResult(objects, type, true, true, FlrConstants.LIST_RESULT.OK, null, null,
                        objects.length)).setSucceeded().setFound(objects.length);
            }
        } catch (RuntimeException e) {
            // A runtime failure marks the operation failed with the message and is still thrown to
            // the caller.
            synchronized (context.getLOCK()) {
                operation.setFailed().setReason(e.getMessage());
            }
            throw e;
        }
        return operation.getId();
    }

    private ItemListDescriptor<ExchangeItem> getItems(AgentSessionContext context, String method, String edbPath, List<String> paths,
                                                      Integer start, Integer limit, String searchCondition) {
        ServiceRequest request = new ServiceRequest(method);
        // Null paths stay null rather than being converted, since convertPaths cannot take null.
        request.setEdbPath(edbPath == null ? null : RtsUtils.convertPath(context, edbPath));
        request.setPaths(paths == null ? null : convertPaths(context, paths));
        request.setStart(start);
        request.setLimit(limit);
        request.setSearchCondition(searchCondition);
        List<ExchangeItem> items = toItems(run(context, request));
        // The total counts from the first index of this page. For example, start 40 and limit 20
        // with 20 items give 61, one more than the items shown. With 7 items, the total is 47.
        int first = start == null ? 0 : start;
        // a full page tells that more items follow
        int total = first + items.size() + (limit != null && items.size() >= limit ? 1 : 0);
        return new ItemListDescriptor<>(items, total);
    }

    /**
     * Every script call goes through here, so the uploaded scripts are always removed afterwards,
     * even when the call throws.
     */
    private ScriptResponse<Map> run(AgentSessionContext context, ServiceRequest request) {
        RtsUtils.checkRunningScript(context, alerter);
        try {
            return execute(context, request);
        } finally {
            RtsUtils.removeScriptsWindows(context, SMB_FOLDER, alerter);
        }
    }

    private ScriptResponse<Map> execute(AgentSessionContext context, ServiceRequest request) {
        // Only Windows machines are served. Any other machine is rejected before anything is
        // uploaded.
        if (!context.isWindows()) {
            throw new FeatureNotSupportedException("Exchange Recovery is supported only on Windows.");
        }
        RecoveryScript script = RecoveryScript.createWithFileParamsJson(RESOURCE_FOLDER + PSRUNNER_BAT, SCRIPT_FOLDER, context);
        // The session id and the host account are written into the request on every call,
        // overwriting any earlier values.
        request.setSid(context.getUuid());
        request.setUsername(context.getHostInfo().getUsername());
        request.setPassword(context.getHostInfo().getPassword());
        // The shared script list is copied, so adding this call's script never changes it.
        List<RecoveryScript> scripts = new ArrayList<>(commonScripts);
        scripts.add(script);
        RtsUtils.uploadScriptsWindows(context, scripts, SMB_FOLDER, request);
        ExecuteScriptResponse response = RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), script, SMB_FOLDER, alerter);
        // The script's output is read as a list of maps, which toFolders and toItems convert.
        return processResponse(response, Map.class);
    }

    /**
     * A virtual mount session gives up its agent session. Any other object, or none, fails.
     */
    private AgentSessionContext getAgentContext(String sessionUuid) throws ItemRecoveryManagementException {
        Object context = getSessionContext(sessionUuid);
        if (context instanceof VirtualMountSessionContext) {
            return ((VirtualMountSessionContext) context).getAgentSessionContext();
        }
        if (context instanceof AgentSessionContext) {
            return (AgentSessionContext) context;
        }
        throw new ItemRecoveryManagementException(Lang.get("services.rts.error.no.session.state", sessionUuid));
    }

    /**
     * paths must not be null. Each path is converted for the session's machine, in the same order.
     */
    private static List<String> convertPaths(AgentSessionContext context, List<String> paths) {
        List<String> converted = new ArrayList<>(paths.size());
        for (String path : paths) {
            converted.add(RtsUtils.convertPath(context, path));
        }
        return converted;
    }

    /**
     * A missing uuid or name gives null. Every folder gets the same type.
     */
    private static List<Folder> toFolders(ScriptResponse<Map> response, Folder.TYPE type) {
        List<Folder> folders = new ArrayList<>();
        for (Map entry : response.getData()) {
            folders.add(new Folder(Objects.toString(entry.get("uuid"), null), Objects.toString(entry.get("name"), null), type));
        }
        return folders;
    }

    /**
     * Each JSON object names its kind in "type": Folder, Email, Contact or Calendar.
     */
    private static List<ExchangeItem> toItems(ScriptResponse<Map> response) {
        List<ExchangeItem> items = new ArrayList<>();
        for (Map entry : response.getData()) {
            ExchangeItem item;
            // A missing or unknown type falls to the default and gives a folder whose fields are
            // all null at first.
            switch (Objects.toString(entry.get("type"), "")) {
                case "Email":
                    item = new Email().setTimestamp(toLong(entry.get("timestamp")));
                    break;
                case "Contact":
                    item = new Contact();
                    break;
                case "Calendar":
                    item = new Calendar().setStart(toLong(entry.get("start")));
                    break;
                default:
                    item = new Folder(null, null, null);
                    break;
            }
            item.setUuid(Objects.toString(entry.get("uuid"), null));
            item.setName(Objects.toString(entry.get("name"), null));
            // Properties are read only when they form a map. Each key becomes text, and a null
            // value stays null.
            if (entry.get("properties") instanceof Map) {
                List<Property> properties = new ArrayList<>();
                for (Object property : ((Map) entry.get("properties")).entrySet()) {
                    Map.Entry e = (Map.Entry) property;
                    properties.add(new Property(Objects.toString(e.getKey()), Objects.toString(e.getValue(), null)));
                }
                item.setInfo(new ItemExtendedInfo(properties));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Only numbers are converted. For example, Integer 42 gives 42 and Double 1.5 gives 1. A
     * string such as "42", or null, gives null.
     */
    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /**
     * The request of the Exchange service script.
     */
    @Getter
    @Setter
    private static final class ServiceRequest extends ScriptRequest {
        /**
         * Names the script method to call. It is fixed for the life of the request, while the
         * other fields are set per call.
         */
        private final String method;
        private String edbPath;
        private List<String> paths;
        private Integer start;
        private Integer limit;
        private String searchCondition;
        private String email;
        private String exportPath;
        private String username;
        private String password;

        /**
         * Every request uses the shared request file name.
         */
        private ServiceRequest(String method) {
            super(REQUEST_FILE_NAME);
            this.method = method;
        }
    }
}
