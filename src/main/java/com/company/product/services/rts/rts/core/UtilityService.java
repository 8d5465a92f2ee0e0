/*
 * Contract for running file-search and environment-check helper scripts on a Windows host in an
 * agent session. It holds the resource, local and SMB folder names those scripts use. The default
 * searchFiles overloads call the abstract search with a fixed skip list and a limit of 1000. They
 * then rewrite each result path through a mount-path mapping, so callers get paths in their own
 * namespace. Each implementation is chosen by a Spring profile: one emulates and one runs for
 * real.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.backup.flr.BackupFlrSessionImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public interface UtilityService {
    //region files
    String SEARCHER_BAT = "searcher.bat";
    String SEARCHER_PS1 = "searcher.ps1";
    String ENVIRONMENT_CHECKER_BAT = "environment-checker.bat";
    String ENVIRONMENT_CHECKER_PS1 = "environment-checker.ps1";
    //endregion

    //region path
    String RESOURCE_FOLDER = "scripting/olr/utility/";
    //endregion

    //region folders
    String ENVIRONMENT_CHECKER_FOLDER_NAME = "environment-checker";
    String ENVIRONMENT_CHECKER_SCRIPT_FOLDER = String.format("c:/%s/", ENVIRONMENT_CHECKER_FOLDER_NAME);
    String ENVIRONMENT_CHECKER_SMB_FOLDER = String.format("smb://{0}/C$/%s/", ENVIRONMENT_CHECKER_FOLDER_NAME);
    String SEARCHER_FOLDER_NAME = "nakivo_searcher";
    String SEARCHER_SCRIPT_FOLDER = String.format("c:/%s/", SEARCHER_FOLDER_NAME);
    String SEARCHER_SMB_FOLDER = String.format("smb://{0}/C$/%s/", SEARCHER_FOLDER_NAME);
    //endregion

    List<VirtualMountFile> searchFiles(AgentSessionContext context,
                                             Collection<String> paths,
                                             Collection<String> extensions,
                                             Collection<String> ignoring,
                                             Integer limit,
                                             String searchCondition);

    /**
     * Results are capped at 1000 files. The skip list from the FLR session class is always passed
     * as the ignore set, whatever the caller wants to ignore.
     */
    default VirtualMountFile[] searchFiles(AgentSessionContext context,
                                     Map<String, String> mountMapping,
                                     Collection<String> paths,
                                     Collection<String> extensions,
                                     String searchCondition) {
        List<VirtualMountFile> virtualMountFiles = searchFiles(context, paths, extensions,
                CollectionUtils.arl(BackupFlrSessionImpl.DB_SKIP_LIST), 1000, searchCondition);

        // The returned list is changed in place before it is turned into an array, so the caller
        // gets the remapped paths.
        considerMountMapping(virtualMountFiles, mountMapping);

        return virtualMountFiles.toArray(new VirtualMountFile[0]);
    }

    /**
     * With a null mapping, the file paths are left exactly as returned by the search.
     */
    default void considerMountMapping(List<VirtualMountFile> virtualMountFiles, Map<String, String> mountMapping) {
        if (Objects.nonNull(mountMapping)) {
            for(Map.Entry<String, String> entry : mountMapping.entrySet()) {
                for (VirtualMountFile virtualMountFile : virtualMountFiles) {
                    String path = virtualMountFile.getPath();
                    String mountPath = entry.getKey();
                    // This is a plain prefix test with no separator check. A key of "E:\" maps to
                    // "/d1/p1/" and turns "E:\data\a.edb" into "/d1/p1/data/a.edb".
                    if (path.startsWith(mountPath)) {
                        path = entry.getValue() + path.substring(mountPath.length());
                        // The slash conversion runs on the whole rebuilt path, so backslashes in
                        // the mapped value are converted too. Later mapping entries then test
                        // their key against the already-rewritten path.
                        path = path.replace("\\", "/");
                        virtualMountFile.setPath(path);
                    }
                }
            }
        }
    }

    /**
     * Same as the five-argument overload, with a null search condition.
     */
    default VirtualMountFile[] searchFiles(AgentSessionContext context,
                                           Map<String, String> mountMapping,
                                           Collection<String> paths,
                                           Collection<String> extensions) {
        return searchFiles(context, mountMapping, paths, extensions, null);
    }

    void checkEnvironment(AgentSessionContext context, VirtualMountDisk[] disks, FlrConstants.APP_TYPE applicationType);
}
