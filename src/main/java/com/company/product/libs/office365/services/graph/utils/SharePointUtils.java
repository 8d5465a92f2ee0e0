/*
 * Static checks that tell whether a throwable is a Graph service error with HTTP status 401 or
 * 403. Any other type, including null, gives false.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.microsoft.graph.http.GraphServiceException;

/**
 * Classifies the errors SharePoint answers Graph calls with.
 */
public class SharePointUtils {

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;

    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof GraphServiceException && ((GraphServiceException) t).getResponseCode() == HTTP_UNAUTHORIZED;
    }

    /**
     * 401 means the caller was not authenticated, while 403 means it was authenticated but
     * refused.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        return t instanceof GraphServiceException && ((GraphServiceException) t).getResponseCode() == HTTP_FORBIDDEN;
    }
}
