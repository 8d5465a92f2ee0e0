/*
 * Request for testing a domain connection, holding just the connection details and the integrated
 * groups string; setters return this for chaining.
 */
package com.company.product.services.security.ad.addomain.core.call;

public class TestDomainRequest {

    private AdDomainConnectionInfo connectInfo;
    private String integratedGroups;

    public AdDomainConnectionInfo getConnectInfo() {
        return connectInfo;
    }

    public TestDomainRequest setConnectInfo(AdDomainConnectionInfo connectInfo) {
        this.connectInfo = connectInfo;
        return this;
    }

    public String getIntegratedGroups() {
        return integratedGroups;
    }

    public TestDomainRequest setIntegratedGroups(String integratedGroups) {
        this.integratedGroups = integratedGroups;
        return this;
    }

    @Override
    public String toString() {
        return "TestDomainRequest{" +
                "\nconnectInfo=" + connectInfo +
                ",\n integratedGroups='" + integratedGroups + '\'' +
                '}';
    }
}
