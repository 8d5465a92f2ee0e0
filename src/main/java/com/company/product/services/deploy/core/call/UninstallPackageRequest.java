/*
 * A chained-setter request to remove a product from one endpoint. It carries the package options,
 * a progress callback and an optional array of uninstall scripts.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.model.PackageOptions;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a product. The uninstall scripts are run as given; without them the uninstaller the
 * options' package names is run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UninstallPackageRequest {
    private EndpointInfo endpoint;
    private PackageOptions options;
    private ProgressListener progressListener;
    private String[] uninstallScripts;
}
