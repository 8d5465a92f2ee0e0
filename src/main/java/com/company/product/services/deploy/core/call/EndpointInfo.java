/*
 * Describes one deployment target, which the request classes hold and pass on. Lombok generates
 * chained getters and setters, and port is a boxed Integer so it can stay null.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A remote host to deploy to: its address, the port of the protocol (SSH, or none for CIFS), the
 * login and its operating system.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EndpointInfo {
    private String hostname;
    private Integer port;
    private EntranceCredentials credentials;
    private PackageDeploymentService.ENDPOINT_TYPE endpointType;
    private PackageDeploymentService.OS os;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    /**
     * Leaves the credentials and the proxy out, so no password or private key is printed when an
     * endpoint is logged.
     */
    @Override
    public String toString() {
        return "EndpointInfo{hostname=" + hostname + ", port=" + port + ", type=" + endpointType + ", os=" + os + '}';
    }
}
