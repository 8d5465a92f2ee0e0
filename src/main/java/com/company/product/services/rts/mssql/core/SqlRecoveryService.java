/*
 * Runs SQL Server item recovery on a remote Windows host. It pushes batch and PowerShell scripts
 * over an SMB admin share, launches them through the Windows agent and reads back their log files.
 * Public methods list instances, databases and tables, and perform database-level or table-level
 * recovery or export. Every remote action goes through executeScript, which uploads the scripts,
 * runs one, downloads up to two logs and always deletes the remote folder afterwards. Exit codes
 * and log text become lists or RecoveryResponse objects, and connection-type exit codes are
 * retried. The AgentSessionContext carries the host, the chosen instance, its bitness and a
 * per-path cache of database info that later calls reuse.
 */
package com.company.product.services.rts.mssql.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DatabaseInfoResult;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SQL Server recovery service
 */
@Component
@Scope("prototype")
public class SqlRecoveryService {

  /**
   * Resolver used only by getCredential, to load a stored credential by id.
   */
  @Autowired
  protected GenericResolver gr;

  /**
   * Receives progress messages through l7info and every caught error through error.
   */
  @Autowired
  @Qualifier("AlerterFlr")
  protected Alerter alerter;

  /**
   * Runs the uploaded batch script on the target host and returns its exit code and failure state.
   */
  @Autowired
  @Qualifier("WindowsAgentService")
  private AgentService windowsAgentService;

  /**
   * Created directly rather than injected; it performs all SMB folder and file work: create,
   * upload, download, delete.
   */
  private SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();

  /**
   * Returned by listInstances when VersionService reports non-production mode, so no remote host
   * is needed.
   */
  private static final String[] EMULATED_INSTANCES = {"SQL2008", "SQL2008R2", "SQL2012", "SQL2014", "SQL2016", "SQL2017"};

  /**
   * Total number of attempts, not extra retries: loops of the form retryCount++ < 3 run with
   * counts 0, 1 and 2.
   */
  private final int MAX_RETRY_COUNT = 3;
  /**
   * Wait in milliseconds between attempts, i.e. 60 seconds.
   */
  private final int RETRY_DELAY = 60000;

  /**
   * Name of the file, inside the remote script folder, that receives the parameters when they are
   * too sensitive or too many for the command line.
   */
  private static final String PARAMS = "params.txt";
  /**
   * Classpath prefix under which every uploaded script is looked up.
   */
  private static final String RESOURCE_FOLDER = "scripting/olr/sql/";
  private static final String SMB_FOLDER = "smb://{0}/C$/vendor_sql/";
  /**
   * The same folder as SMB_FOLDER, addressed from the host's own file system, used as the path of
   * the batch file the agent runs.
   */
  private static final String SCRIPT_FOLDER = "c:/vendor_sql/";

  /**
   * Each operation below has a batch launcher, a PowerShell script and log names; the "32" batch
   * variants are chosen when context.is32BitInstance() is true.
   */
  private static final String LIST_INSTANCES_BAT = "listinstances.bat";
  private static final String LIST_INSTANCES_PS1 = "listinstances.ps1";
  private static final String LIST_INSTANCES_LOG = "listinstances.log";
  private static final String LIST_INSTANCES32_LOG = "listinstances32.log";

  private static final String LIST_DATABASES_BAT = "listdatabases.bat";
  private static final String LIST_DATABASES32_BAT = "listdatabases32.bat";
  private static final String LIST_DATABASES_PS1 = "listdatabases.ps1";
  private static final String LIST_DATABASES_LOG = "listdatabases.log";

  private static final String LIST_TABLES_BAT = "listtables.bat";
  private static final String LIST_TABLES32_BAT = "listtables32.bat";
  private static final String LIST_TABLES_PS1 = "listtables.ps1";
  private static final String LIST_TABLES_LOG = "listtables.log";
  /**
   * Same file name as ERROR_LOG; listTables reads it as the second log.
   */
  private static final String LIST_TABLES_ERROR_LOG = "error.log";

  private static final String GET_INFO_BAT = "getinfo.bat";
  private static final String GET_INFO32_BAT = "getinfo32.bat";
  private static final String GET_INFO_PS1 = "getinfo.ps1";
  private static final String GET_INFO_LOG = "getinfo.log";
  /**
   * getDatabaseInfo reads this file as the first log, whose text is parsed, and GET_INFO_LOG as
   * the second.
   */
  private static final String GET_INFO_RESULT = "result.log";

  private static final String EXPORT_DATABASE_BAT = "exportdatabase.bat";
  private static final String EXPORT_DATABASE32_BAT = "exportdatabase32.bat";
  private static final String EXPORT_DATABASE_PS1 = "exportdatabase.ps1";
  private static final String EXPORT_DATABASE_LOG = "exportdatabase.log";

  private static final String RECOVER_DATABASE_BAT = "recoverdatabase.bat";
  private static final String RECOVER_DATABASE32_BAT = "recoverdatabase32.bat";
  private static final String RECOVER_DATABASE_PS1 = "recoverdatabase.ps1";
  private static final String RECOVER_DATABASE_LOG = "recoverdatabase.log";

  private static final String EXPORT_TABLES_BAT = "exporttables.bat";
  private static final String EXPORT_TABLES32_BAT = "exporttables32.bat";
  private static final String EXPORT_TABLES_PS1 = "exporttables.ps1";
  private static final String EXPORT_TABLES_LOG = "exporttables.log";

  private static final String RECOVER_TABLES_BAT = "recovertables.bat";
  private static final String RECOVER_TABLES32_BAT = "recovertables32.bat";
  private static final String RECOVER_TABLES_PS1 = "recovertables.ps1";
  private static final String RECOVER_TABLES_LOG = "recovertables.log";

  private static final String CLEANUP_BAT = "cleanup.bat";
  private static final String CLEANUP32_BAT = "cleanup32.bat";
  private static final String CLEANUP_PS1 = "cleanup.ps1";
  private static final String CLEANUP_LOG = "cleanup.log";

  private static final String ERROR_LOG = "error.log";

  /**
   * TEST_PATH_BAT and COPY_BAT are uploaded on every executeScript call alongside the operation's
   * own scripts.
   */
  private static final String TEST_PATH_BAT = "testpath.bat";
  private static final String COPY_BAT = "zcopy.bat";
  private static final String NETUSE_BAT = "netuse.bat";
  /**
   * Empty marker file that sendStopSignal creates in the remote script folder.
   */
  private static final String STOP_SIGNAL = "stop.signal";

  /**
   * Returns the instance names found on the host and records each in the context with its bitness;
   * outside production mode it sleeps 300 ms and returns the emulated list without touching the
   * context.
   */
  public List<String> listInstances(AgentSessionContext context) throws RtsItemRecoveryServiceException {
    if (!VersionService.isProductionMode()) {
      Utils.sleepPeacefully(300L);
      return Arrays.asList(EMULATED_INSTANCES);
    }

    int retryCount = 0;
    ExecuteScriptResponse response = null;
    // Only a failed run with exit code -1 is retried after RETRY_DELAY; any other outcome, success
    // included, ends the loop after that attempt.
    while (retryCount++ < MAX_RETRY_COUNT) {
      response = executeScript(context, LIST_INSTANCES_BAT, LIST_INSTANCES_PS1, LIST_INSTANCES_LOG, LIST_INSTANCES32_LOG, null, false);

      if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() == -1) {
        try {
          Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
          // Re-sets the interrupt status; any later sleep in this loop then throws at once, so
          // remaining attempts run without waiting.
          Thread.currentThread().interrupt();
        }
      } else {
        break;
      }
    }

    // The last attempt's exit code picks the message: -1 connection timeout, 2 no instances, 10
    // PowerShell version, anything else a generic exception.
    if (response.getCommandResponse().isFailed()) {
      switch (response.getCommandResponse().getExitCode()) {
        case -1:
          throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.connection.timeout", Lang.get("services.rts.link.requirements")));
        case 2:
          throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.no.instances"));
        case 10:
          throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.powershell.version"));
        default:
          throw new RtsItemRecoveryServiceException();
      }
    }

    String logs = response.getLog();
    String logs32 = response.getLog2();

    // Names from the first log are stored as X64 and from the second as X86; the returned list
    // holds the 64-bit names first. If both logs are null or empty the call fails even though the
    // script reported success.
    if ((logs != null && !logs.isEmpty()) || (logs32 != null && !logs32.isEmpty())) {
      List<String> result = new LinkedList<>();

      if (logs != null && !logs.isEmpty()) {
        List<String> instances = MsSqlUtils.parseOutput(logs);
        for (String instance : instances) {
          context.addInstance(instance, AgentSessionContext.INSTANCE_TYPE.X64);
        }
        result.addAll(instances);
      }

      if (logs32 != null && !logs32.isEmpty()) {
        List<String> instances = MsSqlUtils.parseOutput(logs32);
        for (String instance : instances) {
          context.addInstance(instance, AgentSessionContext.INSTANCE_TYPE.X86);
        }
        result.addAll(instances);
      }

      return result;
    }

    throw new RtsItemRecoveryServiceException();
  }

  /**
   * Returns the database names of the given instance, or an empty list when the script wrote no
   * log. The script's exit code is not inspected here, and errors from executeScript propagate.
   */
  public List<String> listDatabases(AgentSessionContext context, String instance) throws RtsItemRecoveryServiceException {
    String[] parameters = {
        MsSqlUtils.convertInstance(instance),
    };
    MsSqlUtils.convertParameters(parameters);

    // Parameters go on the command line, and no second log is read, so log2 is null.
    ExecuteScriptResponse response = executeScript(context,
        context.is32BitInstance() ? LIST_DATABASES32_BAT : LIST_DATABASES_BAT,
        LIST_DATABASES_PS1, LIST_DATABASES_LOG, null, parameters, false);

    String logs = response.getLog();

    if (logs != null && !logs.isEmpty()) {
      return MsSqlUtils.parseOutput(logs);
    } else {
      return new ArrayList<>();
    }
  }

  public ListItemsResult listTables(AgentSessionContext context, String path)
      throws RtsItemRecoveryServiceException {
    // Goes through getDatabaseInfo first, so its cached info is reused when the path was examined
    // before.
    DatabaseInfoResult result = getDatabaseInfo(context, path);
    // Permission and stopped-instance problems are returned as result errors rather than thrown;
    // any other info error throws.
    if (result.getError() != null && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
      return new ListItemsResult(ListItemsResult.ERROR.PERMISSIONS);
    }
    if (result.getError() != null && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
      return new ListItemsResult(ListItemsResult.ERROR.STOPPED_INSTANCE);
    }
    if (result.getError() != null)
      throw new RtsItemRecoveryServiceException();

    DatabaseInfo info = result.getDatabaseInfo();

    // Script arguments are the converted instance, the database name, then every mounted file
    // path, all passed through convertParameters.
    List<String> parameters = new ArrayList<>(5);
    parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
    parameters.add(info.getName());
    Collections.addAll(parameters, info.getMountedFiles());

    String[] params = parameters.toArray(new String[parameters.size()]);
    MsSqlUtils.convertParameters(params);

    ExecuteScriptResponse response = executeScript(context,
        context.is32BitInstance() ? LIST_TABLES32_BAT : LIST_TABLES_BAT,
        LIST_TABLES_PS1, LIST_TABLES_LOG, LIST_TABLES_ERROR_LOG, params, false);

    // Exit code 4 from the table script is reported as a permission problem; any other failure
    // throws.
    if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() == 4) {
      return new ListItemsResult(ListItemsResult.ERROR.PERMISSIONS);
    }

    if (response.getCommandResponse().isFailed()) {
      throw new RtsItemRecoveryServiceException();
    }

    String logs = response.getLog();
    if (logs != null && !logs.isEmpty()) {
      // Strips the byte-order mark; replace removes every U+FEFF in the text, not only the leading
      // one.
      if (logs.startsWith("\uFEFF"))
        logs = logs.replace("\uFEFF", "");
      return new ListItemsResult(MsSqlUtils.parseOutput(logs));
    } else {
      return new ListItemsResult(Collections.emptyList());
    }
  }

  /**
   * Returns the info for the database at path, taking it from the context cache when present,
   * otherwise running the get-info script and caching a successfully parsed result. Exit codes 4
   * and 5 become result errors, and other failures or empty output throw.
   */
  private DatabaseInfoResult getDatabaseInfo(AgentSessionContext context, String path) throws RtsItemRecoveryServiceException {

    if (context.hasDatabaseInfo(path)) {
      return new DatabaseInfoResult(context.getDatabaseInfo(path));
    }

    alerter.l7info("services.rts.sql.database.info", path);
    // Mount paths are appended after the converted parameters, so they are not passed through
    // convertParameters.
    List<String> mountPaths = RtsUtils.getMountedPartitions(context);

    String[] parameters = {
        MsSqlUtils.convertInstance(context.getInstance()),
        RtsUtils.convertPath(context, path),
    };
    MsSqlUtils.convertParameters(parameters);

    ExecuteScriptResponse response = executeScript(context,
        context.is32BitInstance() ? GET_INFO32_BAT : GET_INFO_BAT,
        GET_INFO_PS1, GET_INFO_RESULT, GET_INFO_LOG, ArrayUtils.addAll(parameters, mountPaths.toArray(new String[mountPaths.size()])), false);

    // Error results returned here are never cached, so the script runs again on the next request
    // for this path.
    if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() == 4) {
      return new DatabaseInfoResult(DatabaseInfoResult.ERROR.PERMISSIONS);
    }

    if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() == 5) {
      return new DatabaseInfoResult(DatabaseInfoResult.ERROR.STOPPED_INSTANCE);
    }

    if (response.getCommandResponse().isFailed()) {
      throw new RtsItemRecoveryServiceException();
    }

    String logs = response.getLog();
    if (logs != null && !logs.isEmpty()) {
      if (logs.startsWith("\uFEFF"))
        logs = logs.replace("\uFEFF", "");
      String[] lines = logs.split("\n");
      int index = 0;
      // Doubled backslashes are collapsed only on lines from 2 up to the blank line; lines after
      // it keep their text as written.
      for (int i = 2; i < lines.length; i++) {
        lines[i] = lines[i].replace("\\\\", "\\");
        if (lines[i].isEmpty()) {
          index = i;
          break;
        }
      }
      DatabaseInfo info;
      // With no blank line, index stays 0 and copyOfRange(lines, 2, 0) throws
      // IllegalArgumentException; with fewer than three lines it can also throw. Both end here as
      // the localized info error.
      try {
        info = new DatabaseInfo(lines[0],
            Arrays.copyOfRange(lines, 2, index),
            Arrays.copyOfRange(lines, index + 1, lines.length));
      } catch (Exception ex) {
        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.database.info.error"));
      }

      // Cached per path in the context, so later listTables and recovery calls skip the script.
      context.addDatabaseInfo(path, info);
      return new DatabaseInfoResult(info);
    } else {
      throw new RtsItemRecoveryServiceException();
    }
  }

  /**
   * Dispatches on the recovery level and never returns null; an unsupported level throws
   * FeatureNotSupportedException instead of returning a failed response.
   */
  public RecoveryResponse recover(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    alerter.l7info("services.rts.sql.recovery.request", request);

    RecoveryResponse response;
    switch (request.getRecoveryLevel()) {
      case DATABASE:
        response = recoverDatabases(context, request, operation);
        break;
      case TABLE:
        response = recoverTables(context, request, operation);
        break;
      default:
        throw new FeatureNotSupportedException("not supported recovery level " + request.getRecoveryLevel());
    }
    return response != null ? response : new RecoveryResponse();
  }

  private RecoveryResponse recoverDatabases(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    RecoveryResponse response;

    // ORIGINAL and CUSTOM share doRecoverDatabases, which reads the location again to pick the
    // target instance and folder.
    switch (request.getLocation()) {
      case ORIGINAL:
        response = doRecoverDatabases(context, request, operation);
        break;
      case CUSTOM:
        response = doRecoverDatabases(context, request, operation);
        break;
      case EXPORT:
        response = doExportDatabases(context, request, operation);
        break;
      default:
        throw new FeatureNotSupportedException("not supported recovery type " + request.getLocation());
    }

    return response;
  }

  /**
   * Maps the CIFS export path on the host with the request's credentials by running the netuse
   * script. Errors are logged and swallowed, and the returned RecoveryResponse is not inspected.
   */
  private void mountCifs(AgentSessionContext context, SqlRecoveryRequest request) {
    Credential cred = getCredential(request.getCredentialDto());
    // remove trailing '\' from the SMB path

    String exportPath = request.getExportPath().endsWith("\\") ? request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();


    List<String> parameters = new ArrayList<>(5);
    parameters.add(exportPath);
    // Each & becomes ^^^& and each quote becomes \" before the password is placed on the command
    // line; the username is passed unchanged.
    String password = cred.getPassword().replace("&", "^^^&");
    password = password.replace("\"", "\\\"");
    parameters.add(cred.getUsername());
    parameters.add(password);
    String[] params = parameters.toArray(new String[parameters.size()]);

    try {
      // No PowerShell script and no logs are involved, so only the batch file is uploaded and
      // nothing is downloaded.
      executeWithRetries(context, NETUSE_BAT, null, null, null, params, false);
    } catch (Throwable e) {
      alerter.error(e);
    }
  }

  /**
   * Exports each requested database through the export script, one path at a time. The first
   * failure is kept and later reasons are merged into it with updateReason. An error for one
   * database is recorded and the loop continues. Returns an empty, non-failed response when
   * nothing failed.
   */
  private RecoveryResponse doExportDatabases(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    RecoveryResponse recoveryResponse = null;

    for (String path : request.getPaths()) {
      // Checked before each database, so a stop request lets the current script finish and skips
      // the rest.
      if (operation.getRequest().isStop()) break;
      try {
        DatabaseInfoResult result = getDatabaseInfo(context, path);
        // Permission or stopped-instance errors replace any failure gathered so far and end the
        // whole loop, since every database on the instance would hit them.
        if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
          break;
        } else if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
          break;
        } else {
          DatabaseInfo info = result.getDatabaseInfo();

          // mount CIFS share if required
          if (SqlRecoveryRequest.EXPORT_TYPE.CIFS == request.getExportType()) {
            // Runs once per database, before the export script, so the share is mapped again for
            // every path.
            mountCifs(context, request);
          }

          List<String> parameters = new ArrayList<>(5);
          String exportPath = request.getExportPath().endsWith("\\") ? request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();
          // Drive prefix of the first database file: "D:\\Data\\x.mdf" gives "D:". It throws if
          // the file list is empty or its first entry is shorter than two characters.
          final String originalVolume = info.getFiles()[0].substring(0, 2);
          // LOCAL and CIFS share the first seven arguments; CIFS appends the plain username and
          // password. Mounted files follow in both cases.
          switch (request.getExportType()) {
            case LOCAL:
              parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
              parameters.add(request.getScope().toString());
              parameters.add(info.getName());
              parameters.add(request.getOverwriteBehaviour().toString());
              parameters.add(request.getExportType().toString());
              parameters.add(exportPath);
              parameters.add(originalVolume);
              break;
            case CIFS:
              Credential cred = getCredential(request.getCredentialDto());
              parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
              parameters.add(request.getScope().toString());
              parameters.add(info.getName());
              parameters.add(request.getOverwriteBehaviour().toString());
              parameters.add(request.getExportType().toString());
              parameters.add(exportPath);
              parameters.add(originalVolume);
              parameters.add(cred.getUsername());
              parameters.add(cred.getPassword());
              break;
            default:
              throw new FeatureNotSupportedException("not supported export type " + request.getExportType());
          }
          parameters.addAll(Arrays.asList(info.getMountedFiles()));

          String[] params = parameters.toArray(new String[parameters.size()]);
          // Parameters are written to the params file rather than the command line, and they are
          // not run through convertParameters.
          RecoveryResponse response = executeWithRetries(
              context, context.is32BitInstance() ? EXPORT_DATABASE32_BAT : EXPORT_DATABASE_BAT,
              EXPORT_DATABASE_PS1, EXPORT_DATABASE_LOG, ERROR_LOG, params, true);

          // A response that is not failed, such as exit code 1 with its file-exists reason, is
          // dropped and leaves no trace in the result.
          if (response != null && response.isFailed()) {
            if (recoveryResponse == null) {
              recoveryResponse = response;
            } else {
              updateReason(recoveryResponse, response.getReason());
            }
          }
        }
      } catch (Throwable t) {
        // Throwable is caught so one bad database, including runtime errors like substring
        // failures, does not stop the others.
        alerter.error(t);
        if (recoveryResponse == null) {
          recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
        } else {
          updateReason(recoveryResponse, Utils.getDescription(t));
        }
      }
    }
    return recoveryResponse != null ? recoveryResponse : new RecoveryResponse();
  }

  /**
   * Restores each requested database onto the original or a custom instance and folder, collecting
   * failures like doExportDatabases, then always runs cleanup before returning.
   */
  private RecoveryResponse doRecoverDatabases(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    RecoveryResponse recoveryResponse = null;

    for (String path : request.getPaths()) {
      if (operation.getRequest().isStop()) break;
      try {
        DatabaseInfoResult result = getDatabaseInfo(context, path);
        if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
          break;
        } else if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
          break;
        } else {
          String instance, path1;
          DatabaseInfo info = result.getDatabaseInfo();

          switch (request.getLocation()) {
            case ORIGINAL:
              instance = context.getInstance();
              // For ORIGINAL the target folder is the directory of the first database file:
              // "D:\\Data\\x.mdf" gives "D:\\Data". A file without a backslash makes substring
              // throw, and the catch below records it.
              int index = info.getFiles()[0].lastIndexOf("\\");
              path1 = info.getFiles()[0].substring(0, index);
              break;
            case CUSTOM:
              instance = request.getCustomInstance();
              // remove trailing '\' from the custom path
              path1 = request.getExportPath().endsWith("\\") ? request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();
              break;
            default:
              throw new FeatureNotSupportedException("Not supported recovery type " + request.getLocation());
          }

          // Argument order is instance, scope, database name, overwrite behaviour, target folder,
          // then the mounted files appended by addAll.
          String[] options = {
              MsSqlUtils.convertInstance(instance),
              request.getScope().toString(),
              info.getName(),
              request.getOverwriteBehaviour().toString(),
              path1,
          };

          String[] parameters = ArrayUtils.addAll(options, info.getMountedFiles());

          MsSqlUtils.convertParameters(parameters);

          // Unlike the export and table paths, these parameters go on the command line after
          // convertParameters.
          RecoveryResponse response = executeWithRetries(
              context, context.is32BitInstance() ? RECOVER_DATABASE32_BAT : RECOVER_DATABASE_BAT,
              RECOVER_DATABASE_PS1, RECOVER_DATABASE_LOG, ERROR_LOG, parameters, false);

          if (response != null && response.isFailed()) {
            if (recoveryResponse == null) {
              recoveryResponse = response;
            } else {
              updateReason(recoveryResponse, response.getReason());
            }
          }
        }
      } catch (Throwable t) {
        alerter.error(t);
        if (recoveryResponse == null) {
          recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
        } else {
          updateReason(recoveryResponse, Utils.getDescription(t));
        }
      }
    }

    // Runs even after a stop request or a permission break, as long as the loop exits normally.
    doCleanup(context);

    return recoveryResponse != null ? recoveryResponse : new RecoveryResponse();
  }

  private RecoveryResponse recoverTables(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    RecoveryResponse response;

    // ORIGINAL and CUSTOM share doRecoverTables, which reads the location again to choose instance
    // and target database.
    switch (request.getLocation()) {
      case ORIGINAL:
        response = doRecoverTables(context, request, operation);
        break;
      case CUSTOM:
        response = doRecoverTables(context, request, operation);
        break;
      case EXPORT:
        response = doExportTables(context, request, operation);
        break;
      default:
        throw new FeatureNotSupportedException("not supported recovery type " + request.getLocation());
    }

    return response;
  }

  /**
   * Restores the selected tables, grouped by their database path, into the original database or a
   * custom instance and database. Failures are gathered as in the database paths, and cleanup
   * always runs at the end.
   */
  private RecoveryResponse doRecoverTables(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    RecoveryResponse recoveryResponse = null;
    // Runs before the try block, so a malformed path throws out of this method instead of becoming
    // a failed response.
    Map<String, List<String>> tableMapping = parseTables(request.getPaths());

    // HashMap key order is unspecified, so databases are processed in no fixed order.
    for (String path : tableMapping.keySet()) {
      if (operation.getRequest().isStop()) break;
      try {
        DatabaseInfoResult result = getDatabaseInfo(context, path);
        if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
          break;
        } else if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
          break;
        } else {
          DatabaseInfo info = result.getDatabaseInfo();

          // Layout: instance, scope, source database, target database (the source name for
          // ORIGINAL), overwrite behaviour, mounted files, the literal "Tables", then the table
          // names.
          List<String> parameters = new ArrayList<>(5);
          switch (request.getLocation()) {
            case ORIGINAL:
              parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
              break;
            case CUSTOM:
              parameters.add(MsSqlUtils.convertInstance(request.getCustomInstance()));
              break;
            default:
              throw new FeatureNotSupportedException("Not supporter recovery type " + request.getLocation());
          }
          parameters.add(request.getScope().toString());
          parameters.add(info.getName());
          switch (request.getLocation()) {
            case ORIGINAL:
              parameters.add(info.getName());
              break;
            case CUSTOM:
              parameters.add(request.getTargetDatabase());
              break;
            default:
              throw new FeatureNotSupportedException("Not supporter recovery type " + request.getLocation());
          }
          parameters.add(request.getOverwriteBehaviour().toString());
          Collections.addAll(parameters, info.getMountedFiles());
          // Marks where the variable-length mounted-file list ends and the variable-length table
          // list begins.
          parameters.add("Tables");
          parameters.addAll(tableMapping.get(path));

          String[] params = parameters.toArray(new String[parameters.size()]);

          // Sent through the params file; the values are not passed through convertParameters.
          RecoveryResponse response = executeWithRetries(
              context, context.is32BitInstance() ? RECOVER_TABLES32_BAT : RECOVER_TABLES_BAT,
              RECOVER_TABLES_PS1, RECOVER_TABLES_LOG, ERROR_LOG, params, true);

          if (response != null && response.isFailed()) {
            if (recoveryResponse == null) {
              recoveryResponse = response;
            } else {
              updateReason(recoveryResponse, response.getReason());
            }
          }
        }
      } catch (Throwable t) {
        alerter.error(t);
        if (recoveryResponse == null) {
          recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
        } else {
          updateReason(recoveryResponse, Utils.getDescription(t));
        }
      }
    }

    doCleanup(context);

    return recoveryResponse != null ? recoveryResponse : new RecoveryResponse();
  }

  /**
   * Exports the selected tables of each database to a local or CIFS path via the export-tables
   * script, with the same failure gathering, stop handling and final cleanup as doRecoverTables.
   */
  private RecoveryResponse doExportTables(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation operation) {
    RecoveryResponse recoveryResponse = null;
    Map<String, List<String>> tableMapping = parseTables(request.getPaths());

    for (String path : tableMapping.keySet()) {
      if (operation.getRequest().isStop()) break;
      try {
        DatabaseInfoResult result = getDatabaseInfo(context, path);
        if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
          break;
        } else if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
          recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
          break;
        } else {
          DatabaseInfo info = result.getDatabaseInfo();
          String exportPath = request.getExportPath().endsWith("\\") ? request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();

          List<String> parameters = new ArrayList<>(5);
          parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
          parameters.add(request.getScope().toString());
          parameters.add(info.getName());
          parameters.add(request.getOverwriteBehaviour().toString());
          parameters.add(request.getExportType().toString());
          // For CIFS the username and plain password go right after the export path, before the
          // mounted files, so the script sees a different argument count per export type.
          parameters.add(exportPath);

          // Mapping happens per database, before the export script runs.
          if (SqlRecoveryRequest.EXPORT_TYPE.CIFS == request.getExportType()) {
            mountCifs(context, request);
          }
          if (request.getExportType() == SqlRecoveryRequest.EXPORT_TYPE.CIFS) {
            Credential cred = getCredential(request.getCredentialDto());
            parameters.add(cred.getUsername());
            parameters.add(cred.getPassword());
          }
          Collections.addAll(parameters, info.getMountedFiles());
          parameters.add("Tables");
          parameters.addAll(tableMapping.get(path));

          String[] params = parameters.toArray(new String[parameters.size()]);

          // Parameters go through the params file, which keeps the password off the command line.
          RecoveryResponse response = executeWithRetries(
              context, context.is32BitInstance() ? EXPORT_TABLES32_BAT : EXPORT_TABLES_BAT,
              EXPORT_TABLES_PS1, EXPORT_TABLES_LOG, ERROR_LOG, params, true);

          if (response != null && response.isFailed()) {
            if (recoveryResponse == null) {
              recoveryResponse = response;
            } else {
              updateReason(recoveryResponse, response.getReason());
            }
          }
        }
      } catch (Throwable t) {
        alerter.error(t);
        if (recoveryResponse == null) {
          recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
        } else {
          updateReason(recoveryResponse, Utils.getDescription(t));
        }
      }
    }

    doCleanup(context);

    return recoveryResponse != null ? recoveryResponse : new RecoveryResponse();
  }

  /**
   * Runs the cleanup script for the context's instance with retries; every error is logged and
   * none is thrown, so a failed cleanup never changes the recovery result.
   */
  private void doCleanup(AgentSessionContext context) {
    try {
      String[] params = {
          MsSqlUtils.convertInstance(context.getInstance()),
      };
      MsSqlUtils.convertParameters(params);

      executeWithRetries(context, context.is32BitInstance() ? CLEANUP32_BAT : CLEANUP_BAT, CLEANUP_PS1, CLEANUP_LOG, null, params, false);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Runs a script up to MAX_RETRY_COUNT times and returns the exit code mapped by processResponse
   * for the last attempt. Exit codes -1 and 4 are retried after RETRY_DELAY. A thrown error
   * returns a failed response at once without retrying, and a null script response returns null.
   */
  private RecoveryResponse executeWithRetries(AgentSessionContext context, String bat, String ps1, String log1, String log2, String[] parameters, boolean sendParametersViaFile) {
    RecoveryResponse recoveryResponse = null;
    int retryCount = 0;
    ExecuteScriptResponse response = null;

    while (retryCount++ < MAX_RETRY_COUNT) {
      try {
        response = executeScript(context, bat, ps1, log1, log2, parameters, sendParametersViaFile);
      } catch (Throwable e) {
        // Exceptions from executeScript, including the non-Windows check, become a failed response
        // that carries the error description.
        return new RecoveryResponse(true, Utils.getDescription(e));
      }
      if (response == null) {
        return null;
      }
      recoveryResponse = processResponse(response);

      Integer exitCode = response.getCommandResponse().getExitCode();
      // Exit code is an Integer compared with int literals, so it is unboxed; other failure codes
      // return immediately with their mapped message.
      if (response.getCommandResponse().isFailed() && (exitCode == -1 || exitCode == 4)) {

        recoveryResponse = processResponse(response);
        try {
          Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      } else {
        break;
      }
    }

    // After three retryable failures this is the connection message from processResponse, and the
    // last 60 second wait has already passed.
    return recoveryResponse;
  }

  /**
   * Asks a running script to stop by creating an empty stop-signal file in the remote script
   * folder. executeScript deletes that folder when its run ends, so the file lasts only while a
   * script is in progress.
   */
  public void sendStopSignal(AgentSessionContext context) throws RtsItemRecoveryServiceException {
    alerter.l7info("services.rts.sql.script.stop");
    HostInfo hostInfo = context.getHostInfo();
    String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
    String file = smbPath + STOP_SIGNAL;
    try {
      // The stream is closed at once, so the file is created with no content; any error is
      // rethrown wrapped.
      OutputStream stream = deploymentService.createFile(new CreateFileRequest(hostInfo, file));
      stream.close();
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  /**
   * Core remote run. It uploads the operation scripts and the helper scripts, optionally writes
   * the params file, runs the batch file through the agent, then downloads up to two logs. The
   * remote folder is deleted in every case. Logs must be read before that deletion, which is why
   * downloads happen inside the try.
   */
  private ExecuteScriptResponse executeScript(AgentSessionContext context, String bat, String ps1, String log1, String log2, String[] parameters, boolean sendParametersViaFile) throws RtsItemRecoveryServiceException {
    // Non-Windows hosts are rejected before any SMB or agent call.
    if (!context.isWindows()) {
      throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.supported.only.on.windows"));
    }
    // Called before any upload; the finally block always clears the running-script flag on the
    // context, whether the run succeeds or fails.
    RtsUtils.checkRunningScript(context, alerter);

    HostInfo hostInfo = context.getHostInfo();
    String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
    // parameter values may contain credentials, so only their count is logged
    alerter.l7info("services.rts.sql.script.processing1", bat, parameters == null ? "" : "[" + parameters.length + " parameters]");
    try {
      // The folder on the C$ share becomes SCRIPT_FOLDER on the host, which is where the agent
      // runs the batch file from.
      deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
      // bat is used for the run even when null; the null checks only skip the upload.
      if (bat != null) {
        String path = smbPath + bat;
        try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + bat)) {
          deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
        }
      }
      if (ps1 != null) {
        String path = smbPath + ps1;
        try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + ps1)) {
          deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
        }
      }

      // upload test path script
      String path = smbPath + TEST_PATH_BAT;
      try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + TEST_PATH_BAT)) {
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
      }

      // upload copy script
      path = smbPath + COPY_BAT;
      try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + COPY_BAT)) {
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
      }

      // With the file option the params file holds the values and the script is started without
      // arguments; otherwise they go on the command line.
      if (sendParametersViaFile && parameters != null) {
        sendParameters(hostInfo, parameters);
      }

      ExecuteCommandResponse response;
      if (parameters != null && !sendParametersViaFile) {
        response = windowsAgentService.runCommand(hostInfo, SCRIPT_FOLDER + bat, parameters);
      } else {
        response = windowsAgentService.runCommand(hostInfo, SCRIPT_FOLDER + bat);
      }

      // Exit code -1 returns without logs; callers treat it as a connection timeout and may retry.
      if (response.isFailed() && response.getExitCode() == -1) {
        return new ExecuteScriptResponse(null, null, response);
      }

      String output1 = null;
      String output2 = null;
      // A missing or unreadable log leaves its output null, so callers see the same result as for
      // an empty log.
      if (log1 != null) {
        try {
          String[] logs = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[]{smbPath + log1}));
          output1 = logs == null ? null : logs[0];
        } catch (Exception e) {
          // ignored; the log stays empty
        }
      }
      if (log2 != null) {
        try {
          String[] logs = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[]{smbPath + log2}));
          output2 = logs == null ? null : logs[0];
        } catch (Exception e) {
          // ignored; the log stays empty
        }
      }
      // Logs both downloaded texts in full, whatever the scripts wrote to them.
      alerter.l7info("services.rts.sql.script.logs", log1, output1, log2, output2);
      return new ExecuteScriptResponse(output1, output2, response);
    } catch (Throwable t) {
      // Every failure, including upload and agent errors, is rethrown as
      // RtsItemRecoveryServiceException after being logged.
      alerter.error(t);
      throw new RtsItemRecoveryServiceException(t);
    } finally {
      try {
        // Removes the scripts, the params file and the logs; a failed delete is only logged so it
        // cannot hide the main result.
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
      } catch (Throwable t) {
        alerter.error(t);
      }
      context.setRunningScript(false);
    }
  }

  /**
   * Writes each parameter as one newline-terminated line to the params file in the remote script
   * folder; a null element throws and is wrapped.
   */
  private void sendParameters(HostInfo hostInfo, String[] params) throws RtsItemRecoveryServiceException {
    String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
    String filePath = smbPath + PARAMS;
    try {
      OutputStream stream = deploymentService.createFile(new CreateFileRequest(hostInfo, filePath));
      try (OutputStream out = stream) {
        for (String param : params) {
          // getBytes() encodes with the JVM's default charset.
          out.write(param.getBytes());
          out.write("\n".getBytes());
        }
      }
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  /**
   * Groups table paths by everything before the last '/': "a/b/T1" and "a/b/T2" give key "a/b"
   * with ["T1", "T2"]. Duplicates are kept, and a path with no '/' makes substring(0, -1) throw
   * StringIndexOutOfBoundsException.
   */
  private Map<String, List<String>> parseTables(List<String> pathList) {
    Map<String, List<String>> result = new HashMap<>();
    for (String path : pathList) {
      String mdfPath = path.substring(0, path.lastIndexOf("/"));
      String tableName = path.substring(path.lastIndexOf("/") + 1);

      if (!result.containsKey(mdfPath)) {
        result.put(mdfPath, new ArrayList<String>(1));
      }
      List<String> tables = result.get(mdfPath);
      tables.add(tableName);
    }
    return result;
  }

  /**
   * Builds the plain Credential for CIFS use; only the PASSWORD type is accepted, and any other
   * type throws FeatureNotSupportedException.
   */
  private Credential getCredential(CredentialDto credentialDto) {
    switch (credentialDto.getType()) {
      case PASSWORD:
        // When the DTO carries this marker, the username and password come from the stored
        // credential loaded by the DTO's id; otherwise the DTO's own values are used as given.
        if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
          com.company.product.services.credential.core.model.Credential dbCredential =
              gr.get(com.company.product.services.credential.core.model.Credential.class, credentialDto.getId());

          return new Credential(null, dbCredential.getUsername(), dbCredential.getPassword());
        } else {
          return new Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
        }
      default:
        throw new FeatureNotSupportedException("not supported credentials type " + credentialDto.getType());
    }
  }

  /**
   * Maps a script exit code to a response: 0 gives an empty response, 1 a non-failed response with
   * a file-exists reason, 12 a failure whose reason is the second log's text, and any unlisted
   * code a general error.
   */
  private RecoveryResponse processResponse(ExecuteScriptResponse response) {
    switch (response.getCommandResponse().getExitCode()) {
      case -1:
      case 4:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.connection"));
      case 2:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.not.enough.permissions"));
      case 6:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.location.db"));
      case 9:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.device"));
      case 7:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.read.only"));
      // The only non-zero code that is not marked failed, so the gathering loops drop it.
      case 1:
        return new RecoveryResponse(false, Lang.get("services.rts.sql.file.exist"));
      case 8:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.version"));
      case 5:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.location"));
      case 0:
        return new RecoveryResponse();
      case 10:
        return new RecoveryResponse(true, Lang.get("services.rts.error.powershell.version"));
        // not enough free space
      case 11:
        return new RecoveryResponse(true, Lang.get("services.rts.error.free.space"));
      case 12:
       // The second log's text becomes the reason with byte-order marks removed; a missing log
       // gives an empty reason.
       String log = response.getLog2();
       if (log != null && log.startsWith("\uFEFF"))
         log = log.replace("\uFEFF", "");
       return new RecoveryResponse(true, log == null ? "" : log);
      default:
        return new RecoveryResponse(true, Lang.get("services.rts.sql.general.error"));
    }
  }

  /**
   * Merges the new reason into the existing one through a localized template, so repeated failures
   * nest one inside the next.
   */
  private void updateReason(RecoveryResponse response, String reason) {
    response.setReason(Lang.get("services.rts.sql.reason", response.getReason(), reason));
  }

}
