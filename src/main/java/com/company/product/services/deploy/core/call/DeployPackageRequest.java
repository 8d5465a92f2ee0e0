/*
 * Carries everything one package deployment needs: the endpoint, the target kind, the target and
 * temporary folders, a progress callback, the force and update flags, the package options and the
 * proxy transporter. Lombok makes every setter return the request, so callers build it in one
 * chain and the reader gets each value back through its getter.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.PackageOptions;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deploys a package on an endpoint. With update set an installed product is upgraded; without it,
 * an installed product is left alone unless force is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployPackageRequest {
    private EndpointInfo endpointInfo;
    private PackageDeploymentService.TARGET target;
    private String targetFolder;
    private String tempFolder;
    private ProgressListener progressListener;
    private boolean force;
    private boolean update;
    private PackageOptions options;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
