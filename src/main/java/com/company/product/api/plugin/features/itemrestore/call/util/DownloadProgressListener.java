/*
 * A single-method interface, so a download request's listener can be given as a lambda.
 */
package com.company.product.api.plugin.features.itemrestore.call.util;

@FunctionalInterface
public interface DownloadProgressListener {

    void downloadStarted();
}
