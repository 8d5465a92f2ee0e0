/*
 * Fixed names and values for the vCloud Director REST API: a default port and organization, the
 * paths of the API, versions, sessions and query endpoints, the two headers that carry a session
 * token, an XML accept type that needs an API version after it, and the query type names with a
 * query page size. All members are static constants, so nothing here holds state.
 */
package com.company.product.libs.vcloud.util;

/**
 * Names and values of the vCloud Director REST API that the client and its callers share.
 */
public final class VcloudDirectorConstants {

    /**
     * The network name vCloud gives a network card that is connected to no network.
     */
    public static final String NETWORK_NONE = "none";

    public static final int DEFAULT_PORT = 443;
    public static final String DEFAULT_ORGANIZATION = "System";
    public static final String API_PATH = "/api";
    public static final String VERSIONS_PATH = "/api/versions";
    public static final String SESSIONS_PATH = "/api/sessions";
    public static final String QUERY_PATH = "/api/query";
    public static final String AUTHORIZATION_HEADER = "x-vcloud-authorization";
    public static final String ACCESS_TOKEN_HEADER = "X-VMWARE-VCLOUD-ACCESS-TOKEN";
    /**
     * The value ends with "version=", so an API version must be appended before it is usable as an
     * Accept header value.
     */
    public static final String ACCEPT_XML = "application/*+xml;version=";
    public static final int QUERY_PAGE_SIZE = 128;

    public static final String QUERY_ORGANIZATION = "organization";
    public static final String QUERY_VIRTUAL_CENTER = "virtualCenter";
    public static final String QUERY_HOST = "host";
    public static final String QUERY_DATASTORE = "datastore";
    public static final String QUERY_VDC = "adminOrgVdc";
    public static final String QUERY_VDC_STORAGE_PROFILE = "adminOrgVdcStorageProfile";
    public static final String QUERY_VDC_NETWORK = "orgVdcNetwork";
    public static final String QUERY_VAPP = "adminVApp";

    /**
     * The constructor is private, so this class, which holds only constants, can never be
     * instantiated.
     */
    private VcloudDirectorConstants() {
    }
}
