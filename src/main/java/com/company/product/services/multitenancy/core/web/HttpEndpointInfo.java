/*
 * Computes the URL paths a client needs for one tenant. create sets the fixed view segments first,
 * then builds the API, entry point and BMR paths from them. The result depends on multitenant mode
 * and on whether the tid is the master tenant. Each instance is filled once by create, and the
 * getters only return the stored results.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

/**
 * Utility class to retrieve the main entry point for api, router and views. It takes into account the additional '/t/{id}' part when in MT mode
 *
 */
public class HttpEndpointInfo {
    /**
     * common root path for main application views
     */
    private String rootMain;

    /**
     * common root path for tenant oriented views
     */
    private String rootTenant;

    /**
     * full url to define the main application entry point, gives the tenant oriented entry point when in MT mode or main entry point when Cloud is disabled
     */
    private String entryPoint;

    /**
     * router path
     */
    private String router;

    /**
     * full url to define the view path for application main view
     */
    private String mainView;


    /**
     * full url to define the view path for application login view
     */
    private String loginView;

    /**
     * job editor view path
     */
    private String jobEditorView;

    /**
     * full configuration view path
     */
    private String configurationView;

    /**
     * full url to define the mt cloud administration view path
     */
    private String mtView;

    /**
     * tenant editor view path
     */
    private String tenantEditorView;



    /**
     * full activities view path
     */
    private String activitiesView;

    /**
     * activities calendar view path
     */
    private String calendarView;

    /**
     * standalone global search view path
     */
    private String globalSearchView;


    /**
     * auto updating view path
     */
    private String autoUpdatingView;

    private String monitoringView;

    private String overviewView;

    /**
     * BMR view path
     */
    private String bmrView;


    /**
     * full url to define the BMR entry point, tenant oriented when in MT mode
     */
    private String bmrPoint;



    /**
     * BMR Create bootable media view
     */
    private String bmrCreateBootableMediaView;

    /**
     * ReST Api entry point
     */
    private String api;

    /**
     * indicate multitenancy capability
     */
    private Boolean mtMode;

    /**
     * The constructor is private, so every instance is fully populated by create.
     */
    private HttpEndpointInfo(){
    }


    /**
     * tid is only passed to isMasterTenant and joined into the tenant-prefixed paths.
     */
    public static HttpEndpointInfo create(String tid){

        HttpEndpointInfo he = new HttpEndpointInfo();

        // The mode is read once per call, so an instance keeps the mode in force when it was
        // created.
        he.mtMode = VersionService.isMultitenantMode();

        he.rootMain="/c";
        he.rootTenant="/t";

        he.router ="/router";
        he.loginView = "/login";
        he.mainView = "/main";
        he.jobEditorView = "/jobEditor";
        he.tenantEditorView = "/tenantEditor";

        he.configurationView = "/configuration";
        he.mtView = "/mt";

        he.activitiesView = "/activities";
        he.calendarView = "/calendar";
        he.globalSearchView = "/globalsearch";

        he.autoUpdatingView = "/autoUpdating";
        he.monitoringView   = "/monitoring";
        he.overviewView     = "/overview";

        he.bmrView = "/bmr";
        he.bmrCreateBootableMediaView = "/bmrCreateBootableMedia";

        // The API path depends only on the master check, not on mtMode. A non-master tid "42"
        // gives "/t/42/c/api", and the master tenant gives "/c/api".
        he.api = MultitenancyInfoService.isMasterTenant( tid ) ?
            he.rootMain+"/api" :
            he.rootTenant+"/"+tid+he.rootMain+"/api";

        // In multitenant mode the master tenant gets the administration view "/c/mt", and tenant
        // "42" gets "/t/42/c/main". Outside multitenant mode every tenant gets "/c/main".
        he.entryPoint = he.mtMode ?
            (MultitenancyInfoService.isMasterTenant( tid ) ?
                he.rootMain+he.mtView : he.rootTenant + "/" + tid + he.rootMain + he.mainView ) :
            he.rootMain+he.mainView;

        // This follows the entry point's choice but uses the BMR view. The master tenant gives
        // "/c/bmr" and tenant "42" gives "/t/42/c/bmr". Outside multitenant mode the result is
        // always "/c/bmr".
        he.bmrPoint = he.mtMode ?
            (MultitenancyInfoService.isMasterTenant( tid ) ?
                he.rootMain+he.bmrView : he.rootTenant + "/" + tid + he.rootMain + he.bmrView ) :
            he.rootMain+he.bmrView;

        return he;
    }

    public String getApi(){
        return api;
    }

    public String getEntryPoint(){
        return entryPoint;
    }
    /**
     *
     * @return path of the login view
     */
    public String getLoginPoint(){
        // The login path has no tenant prefix and is always "/c/login", whatever tid was used.
        return rootMain + loginView;
    }

    /**
     * @return the bmrPoint
     */
    public String getBmrPoint() {
        return bmrPoint;
    }
}
