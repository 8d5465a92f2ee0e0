package com.company.product.ui.actions;

import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.util.storage.StorageFolderManagement;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class StaticResourcesController {

    @Autowired
    @Required
    private StorageFolderService storageFolderService;

    @Autowired
    @Required
    private MspPreLoadService mspPreLoadService;

    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerter;

    @RequestMapping(method = RequestMethod.GET, value = "/static/*/*")
    public void getStaticTenantResource(HttpServletResponse response, HttpServletRequest request) {
        // removeFile marks targetFile as a temporary copy for the finally block to delete. It is
        // set only on the remote-fetch path.
        File    targetFile  = null;
        boolean removeFile  = false;

        try {
            if (! AuthenticationInfoService.canViewTenant()) {
                // The exception is thrown inside the try, so a denied request lands in the catch
                // below and is only alerted. No file is written to the response.
                throw new AccessDeniedException(Lang.get("common.no.access"));
            }

            String pathInfo = request.getPathInfo();

            if (MultitenancyInfoService.isRemoteTenant()) {
                // Remote tenants try the local folders first. They fall back to the remote copy
                // when the path maps to no local file or that file does not exist.
                targetFile = getLocalFile(pathInfo);
                if (targetFile == null || ! targetFile.exists()) {
                    // the file fetched from the remote tenant is temporary and removed after sending
                    removeFile = true;
                    targetFile = getRemoteTenantFile(pathInfo);
                }
            } else {
                targetFile = getLocalFile(pathInfo);
            }

            // A null file from either lookup reaches sendFile, which logs the resource as not
            // found instead of sending anything.
            sendFile(response, request, pathInfo, targetFile);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // This runs even when sending failed, and deleteQuietly ignores any deletion error.
            if (removeFile && targetFile != null) {
                FileUtils.deleteQuietly(targetFile);
            }
        }
    }

    /**
     * Returns null for a null path or one with a .. segment, and sendFile then reports it as not
     * found. Otherwise it asks the MSP preload service for the StorageFolderManagement
     * getFileByPath result for the current tenant. getMethod supplies the method name and throws
     * NoSuchMethodException if that interface has no such method.
     */
    private File getRemoteTenantFile(String path) throws MspManagementException, NoSuchMethodException {
        if (path == null || hasParentSegment(path)) {
            return null;
        }
        return mspPreLoadService.getDataFrom(
                StorageFolderManagement.class.getSimpleName(),
                StorageFolderManagement.class.getMethod("getFileByPath", String.class).getName(),
                MultitenancyInfoService.getTenantIdentifier(),
                null,
                path
        );
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both forward slashes and backslashes and looks for a segment exactly equal to
        // "..". For example, a/../b returns true, while a/..b returns false.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private File getLocalFile(String path) throws StorageFolderServiceException {
        // The path must be non-null because it is dereferenced without a check. screenshot-data is
        // tested first, so a path containing both segments uses that folder, and a path with
        // neither yields null.
        File targetFile = null;

        if (path.contains("/screenshot-data/")) {
            targetFile = getImageFile("screenshot-data", path);
        } else if (path.contains("/tenant-data/")) {
            targetFile = getImageFile("tenant-data", path);
        }
        return targetFile;
    }

    private void sendFile(HttpServletResponse response,
                          HttpServletRequest request,
                          String originalPath,
                          File file
    ) throws IOException {
        // These flags are fixed: the content type is detected from the file, and the file is
        // served inline rather than as an attachment.
        boolean autodetectMimeType = true;
        boolean sendAsAttachment = false;

        if (file == null) {
            alerter.l7error("services.controller.static.no.resource", originalPath);
        } else {
            ExtDirectWebUtils.sendFile(
                    new WrappedHttpResponseImpl(response),
                    new WrappedHttpRequestImpl(request),
                    file,
                    autodetectMimeType,
                    sendAsAttachment
            );
        }
    }

    /**
     * Only the last path component is kept, so the file is always looked up directly inside the
     * named storage folder. The extension test ignores case: photo.PNG matches png, while
     * photo.jpeg gives null.
     */
    private File getImageFile(String localFolderName, String path) throws StorageFolderServiceException {
        String fileExtension = FilenameUtils.getExtension(path).toLowerCase(Locale.ROOT);
        String fileName = FilenameUtils.getName(path);

        File targetFile = null;

        if (fileExtension.equals("png") ||
            fileExtension.equals("jpg") ||
            fileExtension.equals("gif")) {
            File folder = storageFolderService.getFolder(localFolderName);
            targetFile = new File(folder, fileName);
        }
        
        return targetFile;
    }
}
