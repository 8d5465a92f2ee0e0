/*
 * Chainable request naming a Windows host by plain string, with the username and password for it;
 * it extends AsyncSupportedRequest, and every field stays null until its setter is called.
 */
package com.company.product.services.transporter.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RemoveWindowsDeploymentInfoRequest extends AsyncSupportedRequest {

    private String host;
    private String username;
    private String password;

    public String getHost() {
        return this.host;
    }

    public RemoveWindowsDeploymentInfoRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return this.username;
    }

    public RemoveWindowsDeploymentInfoRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return this.password;
    }

    public RemoveWindowsDeploymentInfoRequest setPassword(String password) {
        this.password = password;
        return this;
    }
}
