/*
 * The request for FlrSession.exportToShare. It has no constructor of its own, so every field
 * starts null and is filled through the chained setters.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.repository.model.PluginFolder;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Copies the files at the paths to a folder on a share, packed in one file of the given name.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FlrExportRequest extends Request {
    /**
     * The resolver and the listener are left out of toString, so logging a request prints only the
     * folder, the paths and the file name.
     */
    @ToString.Exclude
    private FilesystemObjectNameResolver resolver;
    private PluginFolder folder;
    private List<String> paths;
    private String resultingFilename;
    @ToString.Exclude
    private DownloadProgressListener listener;
}
