/*
 * Sets up Office 365 app access through Microsoft Graph from a device-code sign-in.
 * generateDeviceCode and getAccessToken issue a device code and exchange it for an access token.
 * The two grant methods use that token to build a Graph client. grantNewPermission creates an app
 * registration and service principal, adds and assigns the app roles the requested discovery
 * services need on Graph, Exchange Online and SharePoint Online, and then uploads a stored
 * certificate. grantExistingPermission finds an app by client id, uploads the certificate if its
 * thumbprint is absent, reads what is already granted and adds only what is missing. Both grant
 * methods report failures as a GrantPermissionsResponse carrying a localized message.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.DefaultLogger;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.microsoft.graph.auth.DeviceCodeAuthProvider;
import com.microsoft.graph.models.extensions.AppRole;
import com.microsoft.graph.models.extensions.AppRoleAssignment;
import com.microsoft.graph.models.extensions.Application;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.KeyCredential;
import com.microsoft.graph.models.extensions.RequiredResourceAccess;
import com.microsoft.graph.models.extensions.ResourceAccess;
import com.microsoft.graph.models.extensions.ServicePrincipal;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IApplicationCollectionPage;
import com.microsoft.graph.requests.extensions.IOrganizationCollectionPage;
import com.microsoft.graph.requests.extensions.IServicePrincipalCollectionPage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Office365PermissionService {

    /**
     * Receives error and l7info messages, and supplies the main and exception loggers to
     * getLoggerInfo.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Only its logger is used here, as the dump logger handed to the Graph client and
     * ExchangeGraphService.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Passed to Office365Utils.getCertificateInfo so that a stored certificate can be loaded by
     * its vid.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Milliseconds (30 seconds) that waitForTheCertificateBecomeValid sleeps after a certificate
     * has been patched onto an app.
     */
    private static final long REGISTER_CERTIFICATE_WAIT_TIME = 30000;

    /**
     * Each call builds a fresh provider and returns its user code and device code. The device code
     * is what the caller later passes back to getAccessToken.
     */
    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Exception {
        DeviceCodeAuthProvider deviceCodeAuthProvider = new DeviceCodeAuthProvider();
        return new GenerateDeviceCodeResponseDto()
                .setUserCode(deviceCodeAuthProvider.getUserCode())
                .setDeviceCode(deviceCodeAuthProvider.getDeviceCode());
    }

    public GetAccessTokenResponseDto getAccessToken(String deviceCode) {
        try {
            // The provider is rebuilt from the device code alone, and requestAccessToken runs
            // before the token and username getters are read.
            DeviceCodeAuthProvider deviceCodeAuthProvider = new DeviceCodeAuthProvider(null, deviceCode);
            deviceCodeAuthProvider.requestAccessToken();

            return new GetAccessTokenResponseDto()
                    .setAccessToken(deviceCodeAuthProvider.getAccessToken())
                    .setUsername(deviceCodeAuthProvider.getUsername());
        } catch (Throwable t) {
            // Any failure, Errors included, becomes a response built from the throwable's message
            // instead of propagating to the caller.
            return new GetAccessTokenResponseDto(t.getMessage());
        }
    }

    /**
     * Order matters here: resources are looked up and the auth type is checked before anything is
     * created, and roles are resolved to ids before the app exists. The app's required access is
     * patched before roles are assigned, and the certificate is uploaded last.
     */
    public GrantPermissionsResponse grantNewPermission(GrantPermissionsRequest request) {
        GrantPermissionsResponse result = new GrantPermissionsResponse();
        try {
            LoggerInfo loggerInfo = getLoggerInfo();

            // Create instance of GraphClient and authorize it
            IGraphServiceClient graphClient = createGraphClient(request, loggerInfo);

            // Only this first lookup has its own guard. A failure to query it is reported as Graph
            // being unreachable, while failures in the later lookups fall through to the outer
            // catch.
            ServicePrincipal msGraphSp;
            try {
                // Microsoft Graph - Graph API
                msGraphSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0000-c000-000000000000");
            } catch (Throwable t) {
                alerter.error(t);
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.cannot.access.ms.graph"));
            }
            // Office 365 Exchange Online
            ServicePrincipal exchangeOnlineSp = getServicePrincipalByAppId(graphClient, "00000002-0000-0ff1-ce00-000000000000");
            // Office 365 SharePoint Online
            ServicePrincipal sharepointOnlineSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0ff1-ce00-000000000000");
            // getServicePrincipalByAppId returns null unless exactly one principal matches, so a
            // missing resource stops the flow before any app is created.
            if (msGraphSp == null || exchangeOnlineSp == null || sharepointOnlineSp == null) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.no.application"));
            }

            // This check runs before createNewApplication, so a request with a non-certificate
            // auth type leaves the tenant unchanged.
            if (!GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType())) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.certificate.support.only"));
            }
            // Permission names are mapped to each resource's app roles, and names with no matching
            // role are dropped. The Exchange and SharePoint lists are empty unless the matching
            // services were requested.
            List<String> requiredMsGraphPermissions = getRequiredMsGraphPermissions(request);
            List<AppRole> msGraphAppRoles = collectAppRolesFromPermissions(msGraphSp, requiredMsGraphPermissions);

            List<AppRole> exchangeOnlineAppRoles = collectAppRolesFromPermissions(exchangeOnlineSp, getRequiredExchangeOnlinePermissions(request));

            List<AppRole> sharepointOnlineAppRoles = collectAppRolesFromPermissions(sharepointOnlineSp, getRequiredSharepointOnlinePermissions(request));

            // Create new Azure Active Directory Application
            Application newApp = createNewApplication(graphClient, request);

            // Looked up right after createNewApplication posted a principal for this appId. It is
            // the principal that receives the role assignments below.
            ServicePrincipal newAppSp = getServicePrincipalByAppId(graphClient, newApp.appId);

            // Graph roles are always added, but the other two resources are added only when they
            // have roles. updateRequiredResourceAccess would otherwise add an empty entry. These
            // calls edit only the in-memory newApp, and the patch that follows sends the changes.
            updateRequiredResourceAccess(newApp, "00000003-0000-0000-c000-000000000000", msGraphAppRoles);
            if (!exchangeOnlineAppRoles.isEmpty()) {
                updateRequiredResourceAccess(newApp, "00000002-0000-0ff1-ce00-000000000000", exchangeOnlineAppRoles);
            }
            if (!sharepointOnlineAppRoles.isEmpty()) {
                updateRequiredResourceAccess(newApp, "00000003-0000-0ff1-ce00-000000000000", sharepointOnlineAppRoles);
            }

            // Save all changes in AAD app
            graphClient.applications(newApp.id).buildRequest().patch(newApp);

            // Required access only declares permissions. These posts assign each role to the new
            // app's principal, which grants the application permissions. An empty list posts
            // nothing.
            updateAppRoleAssignments(graphClient, msGraphSp, msGraphAppRoles, newAppSp);
            updateAppRoleAssignments(graphClient, exchangeOnlineSp, exchangeOnlineAppRoles, newAppSp);
            updateAppRoleAssignments(graphClient, sharepointOnlineSp, sharepointOnlineAppRoles, newAppSp);

            IOrganizationCollectionPage organization = graphClient.organization()
                    .buildRequest()
                    .get();
            // The id of the first organization on the returned page is reported back as the tenant
            // id.
            String tenantId = organization.getCurrentPage().get(0).id;

            // The stored certificate is loaded by vid and decoded with its password. Only the X509
            // half of the pair is used here, and the private key is not.
            CertificateInfo certificateInfo = Office365Utils.getCertificateInfo(gr, request.getClientCertificateVid());
            Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(
                    certificateInfo.getCertificateData(),
                    certificateInfo.getPassword()
            );
            X509Certificate x509Certificate = certificatePair.getTwo();
            // registerCertificate patches newApp and then sleeps, so this method blocks for at
            // least REGISTER_CERTIFICATE_WAIT_TIME.
            registerCertificate(certificateInfo.getCertificateName(), x509Certificate, newApp, graphClient);

            result.setClientCertificateVid(request.getClientCertificateVid())
                    .setClientCertificateName(certificateInfo.getCertificateName())
                    .setTenantId(tenantId)
                    .setClientId(newApp.appId);
        } catch (Throwable t) {
            // The failure is mapped to a message key with isNewPermission set to true. If that
            // mapping itself throws, result keeps the empty response created at the top.
            alerter.error(t);
            try {
                result = handleGrantPermissionsFailure(true, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }

        return result;
    }

    /**
     * Appends a KeyCredential for the certificate to application.keyCredentials, patches the whole
     * application object, then waits. The validity window comes straight from the certificate's
     * notBefore and notAfter dates.
     */
    private void registerCertificate(
            String certificateName,
            X509Certificate x509Certificate,
            Application application,
            IGraphServiceClient graphClient
    ) {
        try {
            KeyCredential keyCredential = new KeyCredential();
            keyCredential.displayName = certificateName;
            // A random key id is generated for every upload, so each credential entry gets its own
            // id.
            keyCredential.keyId = UUID.randomUUID();
            keyCredential.key = x509Certificate.getEncoded();
            // These are Graph's type and usage values for a public-key certificate that verifies
            // the app's signed assertions. The key bytes are the DER-encoded certificate.
            keyCredential.type = "AsymmetricX509Cert";

            Calendar startDateTime = new GregorianCalendar();
            startDateTime.setTime(x509Certificate.getNotBefore());

            Calendar endDateTime = new GregorianCalendar();
            endDateTime.setTime(x509Certificate.getNotAfter());

            keyCredential.startDateTime = startDateTime;
            keyCredential.endDateTime = endDateTime;
            keyCredential.usage = "Verify";

            // The list is created when absent. Existing entries are kept because a patch sends the
            // whole list, so dropping them would remove other registered certificates.
            if (application.keyCredentials == null) {
                application.keyCredentials = new ArrayList<>();
            }

            application.keyCredentials.add(keyCredential);

            graphClient.applications(application.id).buildRequest().patch(application);
            waitForTheCertificateBecomeValid();
        } catch (Throwable t) {
            // Checked and unchecked failures alike are wrapped with the app id. The callers' catch
            // blocks pass the wrapper to handleGrantPermissionsFailure, which looks through it to
            // the root cause.
            throw new RuntimeException(
                    "Cannot register certificate with azure application (app id: "
                            + application.appId
                            + ").",
                    t
            );
        }
    }

    /**
     * A fixed delay rather than a poll, so nothing checks that the credential is active. An
     * interrupt just ends the wait early.
     */
    private void waitForTheCertificateBecomeValid() {
        try {
            Thread.sleep(REGISTER_CERTIFICATE_WAIT_TIME);
        } catch (InterruptedException ex) {
            // ignore interrupted exception
        }
    }

    /**
     * Bundles the discovery alerter's main and exception loggers, the dump alerter's logger and
     * the global debug flag. The same object feeds both the Graph client and ExchangeGraphService.
     */
    private LoggerInfo getLoggerInfo() {
        return new LoggerInfo(
                alerter.getLogger(),
                alerterDump.getLogger(),
                alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode()
        );
    }

    /**
     * Every request is authenticated with the caller-supplied access token from the device-code
     * flow, not with the app's own credentials.
     */
    private static IGraphServiceClient createGraphClient(GrantPermissionsRequest request, LoggerInfo loggerInfo) {
        IGraphServiceClient graphClient = GraphServiceClient
                .builder()
                .authenticationProvider(new DeviceCodeAuthProvider(request.getAccessToken()))
                .logger(new DefaultLogger(
                        loggerInfo.getLogger(),
                        loggerInfo.getDumpLogger(),
                        loggerInfo.getExceptionLogger(),
                        loggerInfo.getLoggerLevel()))
                .buildClient();
        // Pins all requests from this client to the v1.0 Graph endpoint.
        graphClient.setServiceRoot("https://graph.microsoft.com/v1.0");
        return graphClient;
    }

    /**
     * Posts one AppRoleAssignment per role to the app principal's appRoleAssignedTo collection,
     * one request per role. Ids are parsed with UUID.fromString, which throws
     * IllegalArgumentException on a non-UUID id.
     */
    private static void updateAppRoleAssignments(IGraphServiceClient graphClient, ServicePrincipal resourceSp,
            List<AppRole> appRoles, ServicePrincipal appSp) {
        // Update Role Assignments
        // Copy role assignment for new AAD app permissions
        for (AppRole ar : appRoles) {
            AppRoleAssignment appRoleAssignment = new AppRoleAssignment();
            appRoleAssignment.principalId = UUID.fromString(appSp.id);
            appRoleAssignment.resourceId = UUID.fromString(resourceSp.id);
            appRoleAssignment.appRoleId = ar.id;
            graphClient.servicePrincipals(appSp.id).appRoleAssignedTo()
                    .buildRequest()
                    .post(appRoleAssignment);
        }
    }

    /**
     * Finds or creates the entry for resourceAppId, then adds a Role entry for each role not
     * already listed. It returns only the roles it added. Example: the entry holds role A and
     * appRoles is [A, B], so B is appended and [B] is returned; with [A] alone, the result is
     * empty. Only the in-memory app is changed.
     */
    private static List<AppRole> updateRequiredResourceAccess(Application app, String resourceAppId, List<AppRole> appRoles) {
        List<AppRole> newAppRoles = new ArrayList<>();
        RequiredResourceAccess requiredResourceAccess = null;
        for (RequiredResourceAccess required : app.requiredResourceAccess) {
            // If several entries share the resource id, the first one wins.
            if (required.resourceAppId.equals(resourceAppId)) {
                requiredResourceAccess = required;
                break;
            }
        }
        // A missing entry is added before any role is checked, so it is added even when appRoles
        // is empty. That is why callers skip empty role lists.
        if (requiredResourceAccess == null) {
            requiredResourceAccess = new RequiredResourceAccess();
            requiredResourceAccess.resourceAppId = resourceAppId;
            requiredResourceAccess.resourceAccess = new ArrayList<>();
            app.requiredResourceAccess.add(requiredResourceAccess);
        }

        // Only key presence is used; the Boolean value has no meaning.
        Map<UUID, Boolean> existedResourceMap = new HashMap<>();
        for (ResourceAccess resource : requiredResourceAccess.resourceAccess) {
            existedResourceMap.put(resource.id, true);
        }
        // Update Required permissions
        for (AppRole ar : appRoles) {
            if (existedResourceMap.containsKey(ar.id)) {
                continue;
            }
            ResourceAccess resource = new ResourceAccess();
            resource.id = ar.id;
            resource.oDataType = ar.oDataType;
            // "Role" marks an application permission, as opposed to a delegated scope.
            resource.type = "Role";

            requiredResourceAccess.resourceAccess.add(resource);
            newAppRoles.add(ar);
        }
        return newAppRoles;
    }

    /**
     * Adds permissions to an app that already exists, found by request.getClientId(). Unlike
     * grantNewPermission it accepts non-certificate auth types and just skips the certificate
     * step. It reads the current grants through ExchangeGraphService with the app's own
     * credentials, so both the token-based client and those credentials have to work.
     */
    public GrantPermissionsResponse grantExistingPermission(GrantPermissionsRequest request) {
        GrantPermissionsResponse result = new GrantPermissionsResponse();
        try {
            LoggerInfo loggerInfo = getLoggerInfo();

            // Create instance of GraphClient and authorize it
            IGraphServiceClient graphClient = createGraphClient(request, loggerInfo);

            // Same guarded Graph lookup as in grantNewPermission: only a failure here yields the
            // cannot-access message.
            ServicePrincipal msGraphSp;
            try {
                // Microsoft Graph - Graph API
                msGraphSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0000-c000-000000000000");
            } catch (Throwable t) {
                alerter.error(t);
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.cannot.access.ms.graph"));
            }
            // Office 365 Exchange Online
            ServicePrincipal exchangeOnlineSp = getServicePrincipalByAppId(graphClient, "00000002-0000-0ff1-ce00-000000000000");
            // Office 365 SharePoint Online
            ServicePrincipal sharepointOnlineSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0ff1-ce00-000000000000");

            if (msGraphSp == null || exchangeOnlineSp == null || sharepointOnlineSp == null) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.no.application"));
            }

            // Zero matches and several matches both give null, which returns the same
            // no-application message used for missing resources.
            Application existingApp = getApplicationByAppId(graphClient, request.getClientId());
            if (existingApp == null) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.no.application"));
            }

            // Stays null for non-certificate auth and is passed to ExchangeGraphHostInfo that way,
            // alongside the request's client secret.
            CertificateInfo certificateInfo = null;
            if (GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType())) {
                // check certificate
                boolean isCertificateRegistered = false;
                certificateInfo = Office365Utils.getCertificateInfo(gr, request.getClientCertificateVid());
                Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(
                        certificateInfo.getCertificateData(),
                        certificateInfo.getPassword()
                );
                X509Certificate x509Certificate = certificatePair.getTwo();
                // check if certificate registered
                if (existingApp.keyCredentials != null) {
                    for (KeyCredential c : existingApp.keyCredentials) {
                        // A certificate counts as registered when a credential's
                        // customKeyIdentifier equals the SHA-1 digest of the encoded certificate,
                        // which is its thumbprint.
                        if (Arrays.equals(c.customKeyIdentifier, DigestUtils.sha1(x509Certificate.getEncoded()))) {
                            isCertificateRegistered = true;
                            break;
                        }
                    }
                }
                // register certificate
                if (!isCertificateRegistered) {
                    // A minimal patch object carries only the ids and the current key credentials,
                    // so the rest of the app is not resent. It shares existingApp's list, which
                    // registerCertificate appends to, so the existing credentials are kept.
                    Application patchApp = new Application();
                    patchApp.appId = existingApp.appId;
                    patchApp.id = existingApp.id;
                    patchApp.keyCredentials = existingApp.keyCredentials;
                    registerCertificate(certificateInfo.getCertificateName(), x509Certificate, patchApp, graphClient);
                    // Certificate fields are set on the response only when an upload happened, so
                    // an already-registered certificate leaves them empty.
                    result.setClientCertificateVid(request.getClientCertificateVid())
                            .setClientCertificateName(certificateInfo.getCertificateName());
                }
            }

            List<String> existingPermissions;

            ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(
                    request.getTenantId(),
                    request.getClientId(),
                    request.getClientSecret(),
                    certificateInfo
            );

            // Read the permissions already granted to the application
            try (ExchangeGraphService exchangeService = new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo)) {
                // Closed by try-with-resources. Any failure while reading the granted list,
                // whatever its cause, is reported as incorrect credentials.
                existingPermissions = exchangeService.getPermissionList();
            } catch (Throwable t) {
                alerter.error(t);
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.incorrect.credentials"));
            }

            // Logs the requested services as comma-joined enum names. A null service list fails
            // here and reaches the outer catch before the FeatureNotSupportedException checks run.
            alerter.l7info(
                    "office365.services.permission.grant.service",
                    request.getDiscoveryServices().stream().map(Enum::name).collect(Collectors.joining(","))
            );
            ServicePrincipal newAppSp = getServicePrincipalByAppId(graphClient, existingApp.appId);

            // Only the Graph list is filtered against the granted permissions. The Exchange and
            // SharePoint lists are used whole, and roles already listed are skipped later by
            // updateRequiredResourceAccess.
            List<String> requiredMsGraphPermissions = getRequiredMsGraphPermissions(request);
            List<String> msGraphPermissionsToGrant = getPermissionsToGrant(existingPermissions, requiredMsGraphPermissions);
            List<AppRole> msGraphAppRoles = collectAppRolesFromPermissions(msGraphSp, msGraphPermissionsToGrant);

            List<String> exchangeOnlinePermissionsToGrant = getRequiredExchangeOnlinePermissions(request);
            List<AppRole> exchangeOnlineAppRoles = collectAppRolesFromPermissions(exchangeOnlineSp, exchangeOnlinePermissionsToGrant);

            List<AppRole> sharepointOnlineAppRoles = collectAppRolesFromPermissions(sharepointOnlineSp, getRequiredSharepointOnlinePermissions(request));

            // First early exit: nothing requested maps to an app role, so the app is left
            // untouched. result is returned, and it may still hold certificate fields.
            if (msGraphAppRoles.isEmpty() && exchangeOnlineAppRoles.isEmpty() && sharepointOnlineAppRoles.isEmpty()) {
                alerter.l7info("office365.services.permission.grant.skip");
                return result;
            }

            // These calls edit existingApp in memory and return only the roles that were not
            // already listed.
            List<AppRole> newMsGraphAppRoles = updateRequiredResourceAccess(existingApp, "00000003-0000-0000-c000-000000000000", msGraphAppRoles);

            List<AppRole> newExchangeOnlineAppRoles = Collections.emptyList();
            if (!exchangeOnlineAppRoles.isEmpty()) {
                newExchangeOnlineAppRoles =
                        updateRequiredResourceAccess(existingApp, "00000002-0000-0ff1-ce00-000000000000", exchangeOnlineAppRoles);
            }

            List<AppRole> newSharepointOnlineAppRoles = Collections.emptyList();
            if (!sharepointOnlineAppRoles.isEmpty()) {
                newSharepointOnlineAppRoles =
                        updateRequiredResourceAccess(existingApp, "00000003-0000-0ff1-ce00-000000000000", sharepointOnlineAppRoles);
            }

            // Second early exit: every role is already in the app's required access, so no
            // assignment is posted and no patch is sent.
            if (newMsGraphAppRoles.isEmpty() && newExchangeOnlineAppRoles.isEmpty() && newSharepointOnlineAppRoles.isEmpty()) {
                alerter.l7info("office365.services.permission.grant.skip1");
                return result;
            }

            // Graph roles are assigned from msGraphAppRoles, the list filtered against granted
            // permissions. Exchange and SharePoint use only the roles newly added to required
            // access.
            updateAppRoleAssignments(graphClient, msGraphSp, msGraphAppRoles, newAppSp);
            if (!newExchangeOnlineAppRoles.isEmpty()) {
                updateAppRoleAssignments(graphClient, exchangeOnlineSp, newExchangeOnlineAppRoles, newAppSp);
            }
            if (!newSharepointOnlineAppRoles.isEmpty()) {
                updateAppRoleAssignments(graphClient, sharepointOnlineSp, newSharepointOnlineAppRoles, newAppSp);
            }
            // The patch carries only the appId and the updated requiredResourceAccess, so other
            // properties such as keyCredentials stay as they are on the server.
            Application patchApp = new Application();
            patchApp.appId = existingApp.appId;
            patchApp.requiredResourceAccess = existingApp.requiredResourceAccess;
            graphClient.applications(existingApp.id).buildRequest().patch(patchApp);

        } catch (Throwable t) {
            alerter.error(t);
            try {
                // Same failure mapping as grantNewPermission but with isNewPermission false, which
                // picks the existing-app wording for access-denied errors.
                result = handleGrantPermissionsFailure(false, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }

        return result;
    }

    /**
     * Queries applications with an OData $filter on appId and returns the single match, or null
     * when zero or several come back. Only the first page is read. A null appId is formatted as
     * the literal text null inside the quotes.
     */
    private static Application getApplicationByAppId(IGraphServiceClient graphClient, String appId) {
        // single quotes are doubled so the value stays an OData string literal
        String formatFilter = String.format("appId eq '%s'", appId == null ? null : appId.replace("'", "''"));

        List<Option> requestOptions = new LinkedList<>();
        requestOptions.add(new QueryOption("$filter", formatFilter));

        IApplicationCollectionPage page = graphClient.applications()
                .buildRequest(requestOptions).get();

        List<Application> applications = page.getCurrentPage();
        if (applications.size() != 1) {
            return null;
        }
        return applications.get(0);
    }

    /**
     * Same single-match rule as getApplicationByAppId, applied to service principals. Callers
     * treat null as the resource or app not being present.
     */
    private static ServicePrincipal getServicePrincipalByAppId(IGraphServiceClient graphClient, String appId) {
        String formatFilter = String.format("appId eq '%s'", appId);

        List<Option> requestOptions = new LinkedList<>();
        requestOptions.add(new QueryOption("$filter", formatFilter));

        IServicePrincipalCollectionPage page = graphClient.servicePrincipals()
                .buildRequest(requestOptions)
                .get();

        List<ServicePrincipal> servicePrincipals = page.getCurrentPage();
        if (servicePrincipals.size() != 1) {
            return null;
        }
        return servicePrincipals.get(0);
    }

    /**
     * Maps each role's value, its permission name, to the role, then returns the roles in the
     * order of permissionsToGrant, skipping unknown names. Example: roles User.Read.All and
     * Mail.Read with permissions [User.Read.All, X] return just the User.Read.All role. Empty
     * input returns an immutable empty list without reading sp.appRoles.
     */
    private List<AppRole> collectAppRolesFromPermissions(ServicePrincipal sp, List<String> permissionsToGrant) {
        if (permissionsToGrant.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, AppRole> appRoleMap = new HashMap<>();

        List<AppRole> appRoles = sp.appRoles;
        for (AppRole ar : appRoles) {
            // Roles with null or empty allowedMemberTypes are left out of the map, so their names
            // never match a requested permission.
            if (ar.allowedMemberTypes == null || ar.allowedMemberTypes.size() == 0) {
                continue;
            }

            for (int i = 0; i < ar.allowedMemberTypes.size(); i++) {
                // The map is keyed by value, so when two roles share a value, the later one in
                // sp.appRoles wins.
                appRoleMap.put(ar.value, ar);
            }
        }

        List<AppRole> requiredAppRoles = new ArrayList<>();
        for (String permission : permissionsToGrant) {
            if (appRoleMap.containsKey(permission)) {
                requiredAppRoles.add(appRoleMap.get(permission));
            }
        }
        return requiredAppRoles;
    }

    /**
     * Creates a single-tenant registration named from the request, then posts a service principal
     * for its appId. Roles can be assigned only to a principal, so the app needs one. The posted
     * principal is not returned, and callers look it up again by appId.
     */
    private static Application createNewApplication(IGraphServiceClient graphClient, GrantPermissionsRequest request) {
        Application application = new Application();
        application.displayName = request.getName();
        application.signInAudience = "AzureADMyOrg";
        Application newApp = graphClient.applications()
                .buildRequest()
                .post(application);
        ServicePrincipal servicePrincipal = new ServicePrincipal();
        servicePrincipal.appId = newApp.appId;
        graphClient.servicePrincipals()
                .buildRequest()
                .post(servicePrincipal);
        return newApp;
    }

    /**
     * Unions the Graph permission sets for each requested service. The HashSet removes overlaps
     * such as the optional mailbox set shared by both Exchange services, so the returned order is
     * unspecified. A null list or an unhandled service throws FeatureNotSupportedException, and an
     * empty list returns an empty list.
     */
    private static List<String> getRequiredMsGraphPermissions(GrantPermissionsRequest request) {
        Set<String> requiredPermissions = new HashSet<>();
        if (request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                    requiredPermissions.addAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                case EXCHANGE_ONLINE_GROUP:
                    requiredPermissions.addAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                case ONE_DRIVE:
                    requiredPermissions.addAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
                    break;
                case SHARE_POINT:
                    requiredPermissions.addAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
                    break;
                case TEAM:
                    requiredPermissions.addAll(Office365LibraryConstants.TEAM_PERMISSIONS);
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Only the two Exchange services add permissions, and both add the same optional set. The
     * other services are accepted but add nothing.
     */
    private static List<String> getRequiredExchangeOnlinePermissions(GrantPermissionsRequest request) {
        Set<String> requiredPermissions = new HashSet<>();
        if (request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                case EXCHANGE_ONLINE_GROUP:
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS);
                    break;
                case ONE_DRIVE:
                case SHARE_POINT:
                case TEAM:
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Only SHARE_POINT adds permissions. Every other known service is accepted and adds nothing,
     * with the same null and unhandled-value checks as the Graph variant.
     */
    private static List<String> getRequiredSharepointOnlinePermissions(GrantPermissionsRequest request) {
        Set<String> requiredPermissions = new HashSet<>();
        if (request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                case EXCHANGE_ONLINE_GROUP:
                case ONE_DRIVE:
                case TEAM:
                    break;
                case SHARE_POINT:
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS);
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Keeps each required permission that is not already granted and not made redundant by a
     * granted one, as judged by ExchangeGraphService.isRedundantPermission. Example: existing [A]
     * and required [A, B] give [B], or an empty list if B is redundant given A.
     */
    private static List<String> getPermissionsToGrant(List<String> existingPermissions, List<String> requiredPermissions) {
        // With nothing granted, every required permission is returned as a new copy.
        if (existingPermissions == null || existingPermissions.isEmpty()) {
            return new ArrayList<>(requiredPermissions);
        }
        List<String> permissionsToGrant =  new ArrayList<>();
        for (String requiredPermission : requiredPermissions) {
            if (existingPermissions.contains(requiredPermission)) {
                continue;
            }
            if (ExchangeGraphService.isRedundantPermission(existingPermissions, requiredPermission)) {
                continue;
            }
            permissionsToGrant.add(requiredPermission);
        }
        return permissionsToGrant;
    }

    /**
     * Maps the failure to a localized message in priority order: not authorized, access denied
     * (split by new or existing app), not licensed, expired key, then a generic cannot-grant
     * message.
     */
    private static GrantPermissionsResponse handleGrantPermissionsFailure(boolean isNewPermission, Throwable originalException) {
        // Matching is done on the root cause because registerCertificate and the client library
        // wrap the underlying error.
        Throwable rootCause = Utils.getRootCause(originalException);
        String messageKey;
        if (Office365Utils.isNotAuthorizedException(rootCause) || Office365Utils.isNotAuthorizedSharePointException(rootCause)) {
            messageKey = "office365.services.permission.incorrect.credentials";
        } else if (Office365Utils.isAccessDeniedException(rootCause) || Office365Utils.isAccessDeniedSharePointException(rootCause)) {
            if (isNewPermission) {
                messageKey = "office365.services.permission.new.insufficient.permission";
            } else {
                messageKey = "office365.services.permission.existing.insufficient.permission";
            }
        } else if (Office365Utils.isNotLicensedException(rootCause)) {
            messageKey = "office365.services.permission.no.licensed";
        } else if (Office365Utils.isKeyExpiredException(rootCause)) {
            messageKey = "office365.services.permission.expired.key";
        } else {
            messageKey = "office365.services.permission.cannot.grant";
        }

        return new GrantPermissionsResponse(Lang.get(messageKey));
    }
}
