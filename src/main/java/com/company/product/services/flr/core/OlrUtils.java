/*
 * Static helpers that strip an OLR session path prefix from absolute paths, and that report
 * whether an item recovery operation is a recovery or download request which has neither succeeded
 * nor failed yet.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;

import java.util.List;

public class OlrUtils {
    /**
     * Only the first path is checked for the session prefix; every element then has each
     * occurrence of the prefix removed by String.replace. A path equal to the prefix becomes "/",
     * e.g. session "/s1" turns ["/s1", "/s1/a"] into ["/", "/a"]. An empty list throws
     * IndexOutOfBoundsException at paths.get(0).
     */
    public static String[] olrAbsoluteToRelative(String olrSessionPath, List<String> paths) throws ItemRecoveryServiceException {
        String firstPath = paths.get(0);
        if (!firstPath.startsWith(olrSessionPath)) {
            throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }

        String[] resultantPaths = new String[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            resultantPaths[i] = path.replace(olrSessionPath, "");
            if (resultantPaths[i].isEmpty()) {
                // set to root
                resultantPaths[i] = "/";
            }
        }
        return resultantPaths;
    }

    /**
     * Unlike the list form, a path equal to the prefix comes back as an empty string, not "/".
     */
    public static String olrAbsoluteToRelative(String olrSessionPath, String path) throws ItemRecoveryServiceException {
        if (!path.startsWith(olrSessionPath)) {
            throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }

        return path.replace(olrSessionPath, "");
    }

    public static boolean isProlongableOperationInProgress(ItemRecoveryOperation operation) {
        return isProlongableOperation(operation) && isOperationInProgress(operation);
    }

    private static boolean isProlongableOperation(ItemRecoveryOperation operation) {
        return isProlongableRequest(operation.getRequest());
    }

    private static boolean isProlongableRequest(Request request) {
        return request instanceof RecoveryRequest || request instanceof DownloadRequest;
    }

    private static boolean isOperationInProgress(ItemRecoveryOperation operation) {
        // In progress means that neither the succeeded flag nor the failed flag is set.
        return !operation.isSucceeded() && !operation.isFailed();
    }
}
