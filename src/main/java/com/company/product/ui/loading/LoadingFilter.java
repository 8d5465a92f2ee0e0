/*
 * Serves the loading and system-error pages of the web UI. Plain HTTP requests are redirected to
 * HTTPS on the port read in init. Secure POSTs with a single requestType parameter are answered
 * with JSON from OpenApiController. Other secure requests are dispatched by servlet path: paths
 * equal to "/" plus a token constant stream a fixed image from disk. /index.jsp and
 * /jsp/systemError.jsp receive those tokens and product version details as request attributes
 * before the chain renders them, and any other path is redirected to the root. init must run
 * before doFilter, because the redirect uses the port it stores.
 */
package com.company.product.ui.loading;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.actions.open.OpenApiController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class LoadingFilter implements Filter {
    /**
     * Each token has two roles: this filter serves it as the servlet path "/" + token, and it is
     * the value of a request attribute given to the pages. Renaming one therefore changes both the
     * URL and what the page links to.
     */
    private static final String BG_TOKEN = "BG_TOKEN";
    private static final String LOGO = "LOGO";
    private static final String BG_LOADING = "BG_LOADING";
    private static final String BG_STARTING = "BG_STARTING";
    private static final String IMG_FAIL_SYSTEM = "IMG_FAIL_SYSTEM";
    private static final String ICON_EMAIL = "ICON_EMAIL";
    private static final String ICON_PHONE = "ICON_PHONE";
    private static final String ICON_LOADING = "ICON_LOADING";

    private static final String ERROR_TOKEN = "ERROR_TOKEN";

    private static final String INDEX_JSP = "/index.jsp";
    private static final String SYSTEM_ERROR_JSP = "/jsp/systemError.jsp";

    private static final String METHOD_POST = "POST";
    /**
     * Set once in init from the webui.port user setting and placed as text between host and path
     * in the HTTPS redirect.
     */
    private String httpsProductionPort;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A new settings service is created here and read only once, so a later change to
        // webui.port reaches the redirect only after the filter is initialised again.
        UserdataSettingsService userdataSettingsService = new UserdataSettingsServiceImpl();
        this.httpsProductionPort = userdataSettingsService.getValue("webui.port");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        if (!request.isSecure()) {
            // Plain HTTP requests are sent to the HTTPS port
            StringBuffer urlStr = (((HttpServletRequest)request).getRequestURL());
            URL url = new URL(urlStr.toString());
            String redirectUrl = "https://" + url.getHost() + ":" + httpsProductionPort + url.getPath();

            ((HttpServletResponse)response).sendRedirect(redirectUrl);
        }
        else {
            // Secure requests split by method: POST goes to the API handler, and every other
            // method goes to path-based dispatch.
            switch (httpRequest.getMethod()) {
                case METHOD_POST:
                    handlePost(httpRequest, response, chain);
                    break;
                default:
                    handleDefault(httpRequest, response, chain);
            }
        }
    }

    /**
     * Answers API calls posted to the loading pages. When requestType is missing or has several
     * values, nothing is written and the chain is not called, so the response stays empty.
     */
    private void handlePost(HttpServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Map<String, String[]> parameters = request.getParameterMap();
        String[] appRequest = parameters.get("requestType");
        if(appRequest!=null && appRequest.length==1){
            // valueOf throws IllegalArgumentException for a name that is not an OpenApiRequestType
            // constant, and the exception propagates out of doFilter.
            OpenApiController.OpenApiRequestType requestType = OpenApiController.OpenApiRequestType.valueOf(appRequest[0]);
            // No payload is passed (null second argument), and the caller's remote host is
            // forwarded to the controller.
            String textResponse = OpenApiController.handleOpenApiRequest(requestType, null,request.getRemoteHost());
            response.setContentType("application/json");
            // A null result becomes an empty JSON body; otherwise the text is encoded with the
            // UTF-8 charset constant.
            response.getOutputStream().write(textResponse==null ? new byte[0] : textResponse.getBytes(CommonConstants.UTF8_CHARSET));
        }
    }

    /**
     * Dispatches non-POST secure requests on the servlet path, which is the request path after the
     * context path.
     */
    private void handleDefault(HttpServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String path = request.getServletPath();
        switch (path) {
            case "/" + BG_TOKEN:
                // Image paths are relative, so they resolve against the process working directory,
                // and a missing file raises an IOException out of doFilter. Each image case copies
                // the file bytes to the response and then sets the MIME type the servlet context
                // maps to the file name.
                File sourceTokenBgFile = new File("tomcat/webapp/default/img/branding/background.jpg");
                FileUtils.copyFile(sourceTokenBgFile, response.getOutputStream());
                String mimeTokenBgType = request.getServletContext().getMimeType(sourceTokenBgFile.getAbsolutePath());
                response.setContentType(mimeTokenBgType);
                break;
            case "/" + BG_LOADING:
                File sourceBgFile = new File("tomcat/webapp/default/img/views/bg/gradient_bg.jpg");
                FileUtils.copyFile(sourceBgFile, response.getOutputStream());
                String mimeBgType = request.getServletContext().getMimeType(sourceBgFile.getAbsolutePath());
                response.setContentType(mimeBgType);
                break;
            case "/" + ERROR_TOKEN:
                File sourceErrorFile = new File("tomcat/webapp/default/img/ctrl/generic/msgbox.png");
                FileUtils.copyFile(sourceErrorFile, response.getOutputStream());
                String mimeErrorType = request.getServletContext().getMimeType(sourceErrorFile.getAbsolutePath());
                response.setContentType(mimeErrorType);
                break;
            case "/" + LOGO:
                File sourceLogoFile = new File("tomcat/webapp/default/img/branding/logo_big.png");
                FileUtils.copyFile(sourceLogoFile, response.getOutputStream());
                String mimeLogoType = request.getServletContext().getMimeType(sourceLogoFile.getAbsolutePath());
                response.setContentType(mimeLogoType);
                break;
            case "/" + IMG_FAIL_SYSTEM:
                File sourceImgFailFile = new File("tomcat/webapp/default/img/branding/graphics_fail.png");
                FileUtils.copyFile(sourceImgFailFile, response.getOutputStream());
                String mimeImgFailType = request.getServletContext().getMimeType(sourceImgFailFile.getAbsolutePath());
                response.setContentType(mimeImgFailType);
                break;
            case "/" + ICON_EMAIL:
                File sourceEmailIconFile = new File("tomcat/webapp/default/img/views/icons/footer/icon-email-small.png");
                FileUtils.copyFile(sourceEmailIconFile, response.getOutputStream());
                String emailIconType = request.getServletContext().getMimeType(sourceEmailIconFile.getAbsolutePath());
                response.setContentType(emailIconType);
                break;
            case "/" + ICON_PHONE:
                File sourcePhoneIconFile = new File("tomcat/webapp/default/img/views/icons/footer/icon-headphones-small.png");
                FileUtils.copyFile(sourcePhoneIconFile, response.getOutputStream());
                String phoneIconType = request.getServletContext().getMimeType(sourcePhoneIconFile.getAbsolutePath());
                response.setContentType(phoneIconType);
                break;
            case "/" + BG_STARTING:
                File sourceStartBgFile = new File("tomcat/webapp/default/img/views/bg/background_circle.jpg");
                FileUtils.copyFile(sourceStartBgFile, response.getOutputStream());
                String startBgType = request.getServletContext().getMimeType(sourceStartBgFile.getAbsolutePath());
                response.setContentType(startBgType);
                break;
            case "/" + ICON_LOADING:
                File sourceIconLoadingFile = new File("tomcat/webapp/default/img/views/loading/loading.gif");
                FileUtils.copyFile(sourceIconLoadingFile, response.getOutputStream());
                String iconLoadingType = request.getServletContext().getMimeType(sourceIconLoadingFile.getAbsolutePath());
                response.setContentType(iconLoadingType);
                break;
            case  INDEX_JSP:
            case SYSTEM_ERROR_JSP:
                request.setAttribute("pageBackground", BG_TOKEN);
                request.setAttribute("pageBackgroundLoading", BG_LOADING);
                request.setAttribute("pageBackgroundStarting", BG_STARTING);
                request.setAttribute("errorIcon", ERROR_TOKEN);
                request.setAttribute("sourceLogoPath", LOGO);
                request.setAttribute("imgFailSystem", IMG_FAIL_SYSTEM);
                request.setAttribute("iconEmail", ICON_EMAIL);
                request.setAttribute("iconPhone", ICON_PHONE);
                request.setAttribute("iconLoading", ICON_LOADING);
                ProductVersion productVersion = VersionService.getProductVersion();
                // Lang.get fills the localized starting text with the product name as its single
                // argument; the updating text further down is built the same way.
                request.setAttribute("startingText", Lang.get("services.openapi.starting.page.text", new Object[]{productVersion.getProductName()}));
                request.setAttribute("applicationEmail", productVersion.getSupportEmail());
                request.setAttribute("applicationCopyright", VersionService.getProductVersion().getCopyright());
                request.setAttribute("applicationPhone", productVersion.getPhone());
                request.setAttribute("applicationUrl", productVersion.getWebsiteUrl());
                request.setAttribute("applicationPolicyLink", productVersion.getPrivacyPolicyUrl());
                request.setAttribute("applicationSupportUrl", VersionService.getProductVersion().getSupportUrl());
                request.setAttribute("updatingText", Lang.get("services.openapi.updating.page.text", new Object[]{productVersion.getProductName()}));
                // Only these two pages continue down the chain; the image cases and the redirect
                // complete the response here.
                chain.doFilter(request, response);
                break;
            // Any other path, including a misspelled token, is redirected to the root and not
            // served.
            default:
                ((HttpServletResponse)response).sendRedirect("/");
                break;
        }
    }

    /**
     * Nothing to release, since the filter holds only the port string.
     */
    @Override
    public void destroy() {
    }
}
