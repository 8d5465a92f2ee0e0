/*
 * Lists and reads the users, groups, mailboxes, drives, sites and teams of one tenant through a
 * Graph client built in the constructor. The client's authentication provider calls getAccessToken
 * on every request. getAccessToken acquires a token once, by a client-credentials grant with the
 * secret or through MSAL with the certificate, and caches it until close clears it. Listings go
 * through collect, which follows next-page links, and single reads go through orNull, which turns
 * 404 into null. isRedundantPermission and getPermissionList let callers compare permission names
 * with the roles claim of the token.
 */
package com.company.product.libs.office365.services.graph.service;

import com.company.product.dto.Pair;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.certificate.CertificateUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IRequestBuilder;
import com.microsoft.graph.models.extensions.Channel;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.MailFolder;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.Team;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.nimbusds.jwt.SignedJWT;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Reads a tenant through Microsoft Graph with the application's own identity. The token is taken
 * on the first request: with the client secret, or with the certificate when there is no secret.
 * Sign-in errors reach the caller as the cause of the failed request.
 */
public class ExchangeGraphService implements AutoCloseable {

    private static final int HTTP_NOT_FOUND = 404;
    /**
     * Matched as a substring of sign-in error text, to raise NotConsentedClientIdException instead
     * of the raw error.
     */
    private static final String NOT_CONSENTED = "AADSTS65001";
    /**
     * The value in a group's resourceProvisioningOptions that marks it as having a team.
     */
    private static final String TEAM_PROVISIONING = "Team";
    /**
     * $select lists: only these fields are filled on returned users and groups, so isTeam depends
     * on resourceProvisioningOptions being part of GROUP_FIELDS.
     */
    private static final String USER_FIELDS = "id,displayName,mail,userPrincipalName,userType,assignedLicenses";
    private static final String GROUP_FIELDS = "id,displayName,mail,groupTypes,resourceProvisioningOptions";

    /**
     * Which permission makes another one needless: the key's word in a permission name may be
     * replaced by any of the values, e.g. Files.Read.All is covered by Files.ReadWrite.All.
     */
    private static final Map<String, List<String>> STRONGER_PERMISSIONS = CollectionUtils.map(
            "ReadBasic", list("Read", "ReadWrite"),
            "Read", list("ReadWrite", "FullControl"),
            "ReadWrite", list("FullControl"));

    private final ExchangeGraphHostInfo hostInfo;
    private final IGraphServiceClient graphClient;
    /**
     * The cached bearer token; it is null until the first request and again after close.
     */
    private String accessToken;

    public ExchangeGraphService(ExchangeGraphHostInfo hostInfo, LoggerInfo loggerInfo) {
        this.hostInfo = hostInfo;
        // The provider runs for every request, so the first request made through the client
        // triggers sign-in and later ones reuse the cached token.
        this.graphClient = GraphServiceClient.builder()
                .authenticationProvider(request -> request.addHeader("Authorization", "Bearer " + getAccessToken()))
                .logger(new DefaultLogger(loggerInfo.getLogger(), loggerInfo.getDumpLogger(), loggerInfo.getExceptionLogger(),
                        loggerInfo.getLoggerLevel()))
                .buildClient();
        graphClient.setServiceRoot(Office365LibraryConstants.GRAPH_SERVICE_ROOT);
    }

    /**
     * Whether a permission held already covers the given one: the same resource and scope with a
     * stronger access word.
     */
    public static boolean isRedundantPermission(List<String> existingPermissions, String permission) {
        // Example: User.ReadBasic.All splits into User, ReadBasic and All; ReadBasic maps to Read,
        // then ReadWrite, so User.Read.All and then User.ReadWrite.All are looked up. A name
        // without a dot, such as full_access_as_app, is never redundant, and FullControl has no
        // stronger word.
        String[] parts = permission.split("\\.");
        if (parts.length < 2) {
            return false;
        }
        for (String stronger : STRONGER_PERMISSIONS.getOrDefault(parts[1], Collections.emptyList())) {
            // parts is reused: each candidate overwrites the access word in place before the name
            // is joined again.
            parts[1] = stronger;
            if (existingPermissions.contains(String.join(".", parts))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The application permissions granted to the application, as its token lists them.
     */
    public List<String> getPermissionList() throws Exception {
        // Calling this acquires a token if none is cached; a token without a roles claim gives an
        // empty list rather than null.
        List<String> roles = SignedJWT.parse(getAccessToken()).getJWTClaimsSet().getStringListClaim("roles");
        return roles == null ? new ArrayList<>() : roles;
    }

    /**
     * Signs the user in with his password, as SharePoint needs when the application has no
     * certificate. A refusal (a wrong password, or a second factor required) is an
     * OAuth2ClientCredentialInvalidException carrying the reason.
     */
    public void checkUserCredentials(String username, String password) throws Exception {
        OAuthClientRequest request = OAuthClientRequest.tokenLocation(getTokenUrl())
                .setGrantType(GrantType.PASSWORD)
                .setClientId(hostInfo.getClientId())
                .setClientSecret(hostInfo.getClientSecret())
                .setUsername(username)
                .setPassword(password)
                .setScope(Office365LibraryConstants.GRAPH_SCOPE)
                .buildBodyMessage();
        try {
            // The returned token is discarded, because only whether the grant succeeds matters;
            // failures other than OAuthProblemException propagate unchanged.
            new OAuthClient(new URLConnectionClient()).accessToken(request, OAuthJSONAccessTokenResponse.class);
        } catch (OAuthProblemException e) {
            throw new OAuth2ClientCredentialInvalidException(e.getDescription(), e);
        }
    }

    public List<User> getUsers() {
        // $select limits users to the fields in USER_FIELDS; collect then follows every next page
        // with the same builder call.
        return collect(graphClient.users().buildRequest(options("$select", USER_FIELDS)).get(),
                builder -> builder.buildRequest().get());
    }

    /**
     * The purpose of the user's mailbox as Exchange names it (user, shared, room, equipment,
     * others), or null when the user has no mailbox.
     */
    public String getMailboxPurpose(String userId) {
        try {
            // A missing or JSON-null userPurpose gives null; a 404 for the mailbox settings also
            // gives null, and other service errors are rethrown.
            JsonElement purpose = graphClient.customRequest("/users/" + userId + "/mailboxSettings").buildRequest().get().get("userPurpose");
            return purpose == null || purpose.isJsonNull() ? null : purpose.getAsString();
        } catch (GraphServiceException e) {
            if (e.getResponseCode() == HTTP_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    /**
     * The Microsoft 365 groups: the groups that have a mailbox, a drive and a site.
     */
    public List<Group> getGroups() {
        // The filter keeps only groups whose groupTypes contain Unified.
        return collect(graphClient.groups().buildRequest(options("$select", GROUP_FIELDS, "$filter", "groupTypes/any(c:c eq 'Unified')")).get(),
                builder -> builder.buildRequest().get());
    }

    public List<String> getGroupMemberIds(String groupId) {
        List<String> result = new ArrayList<>();
        // Only ids are selected, and members can be any kind of directory object, not only users.
        for (DirectoryObject member : collect(graphClient.groups(groupId).members().buildRequest(options("$select", "id")).get(),
                builder -> builder.buildRequest().get())) {
            result.add(member.id);
        }
        return result;
    }

    public List<MailFolder> getMailFolders(String userId) {
        return collect(graphClient.users(userId).mailFolders().buildRequest().get(), builder -> builder.buildRequest().get());
    }

    public List<MailFolder> getChildFolders(String userId, String folderId) {
        return collect(graphClient.users(userId).mailFolders(folderId).childFolders().buildRequest().get(),
                builder -> builder.buildRequest().get());
    }

    /**
     * The user's OneDrive, or null when he has none.
     */
    public Drive getUserDrive(String userId) {
        return orNull(() -> graphClient.users(userId).drive().buildRequest().get());
    }

    public Drive getGroupDrive(String groupId) {
        return orNull(() -> graphClient.groups(groupId).drive().buildRequest().get());
    }

    public Drive getSiteDrive(String siteId) {
        return orNull(() -> graphClient.sites(siteId).drive().buildRequest().get());
    }

    /**
     * The site collections of the tenant, personal sites included.
     */
    public List<Site> getSites() {
        // The search query option with * asks the service for every site rather than the root site
        // alone.
        return collect(graphClient.sites().buildRequest(options("search", "*")).get(), builder -> builder.buildRequest().get());
    }

    /**
     * The team site of a Microsoft 365 group, or null when it has none yet.
     */
    public Site getGroupRootSite(String groupId) {
        return orNull(() -> graphClient.groups(groupId).sites("root").buildRequest().get());
    }

    public Site getSite(String siteId) {
        return graphClient.sites(siteId).buildRequest().get();
    }

    public List<Site> getSubSites(String siteId) {
        return collect(graphClient.sites(siteId).sites().buildRequest().get(), builder -> builder.buildRequest().get());
    }

    /**
     * Whether a group with the id exists and has a team.
     */
    public boolean isTeamExist(String groupId) {
        // A missing group (404) gives false; the group is read with GROUP_FIELDS so that isTeam
        // finds resourceProvisioningOptions.
        Group group = orNull(() -> graphClient.groups(groupId).buildRequest(options("$select", GROUP_FIELDS)).get());
        return group != null && isTeam(group);
    }

    public static boolean isTeam(Group group) {
        // Read from the model's additional data: e.g. ["Team"] gives true, while an empty or
        // absent array gives false.
        JsonElement options = group.additionalDataManager().get("resourceProvisioningOptions");
        if (options != null && options.isJsonArray()) {
            for (JsonElement option : options.getAsJsonArray()) {
                if (TEAM_PROVISIONING.equals(option.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Team getTeamById(String groupId) {
        Team team = graphClient.teams(groupId).buildRequest().get();
        // The team answers with the id of its group but without it in older services.
        if (team.id == null) {
            team.id = groupId;
        }
        return team;
    }

    public List<Channel> getChannels(String teamId) {
        return collect(graphClient.teams(teamId).channels().buildRequest().get(), builder -> builder.buildRequest().get());
    }

    /**
     * The user ids of the team's members.
     */
    public List<String> getTeamMemberIds(String teamId) {
        List<String> result = new ArrayList<>();
        JsonObject page = graphClient.customRequest("/teams/" + teamId + "/members").buildRequest().get();
        // Members without a userId, or with a JSON-null one, are skipped.
        for (JsonElement member : page.getAsJsonArray("value")) {
            JsonElement userId = member.getAsJsonObject().get("userId");
            if (userId != null && !userId.isJsonNull()) {
                result.add(userId.getAsString());
            }
        }
        return result;
    }

    @Override
    public void close() {
        // The client stays usable; the next request acquires a new token.
        accessToken = null;
    }

    /**
     * synchronized so concurrent first requests acquire one token. Runtime failures pass through
     * as they are; checked ones, such as NotConsentedClientIdException or OAuthProblemException,
     * are wrapped in an IllegalStateException with the same message.
     */
    private synchronized String getAccessToken() {
        if (accessToken == null) {
            try {
                // A non-null secret always wins; with a null secret, certificateInfo must be set.
                accessToken = hostInfo.getClientSecret() != null ? acquireWithSecret() : acquireWithCertificate();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return accessToken;
    }

    private String acquireWithSecret() throws Exception {
        // Client-credentials grant against the tenant's token URL, asking for the .default Graph
        // scope.
        OAuthClientRequest request = OAuthClientRequest.tokenLocation(getTokenUrl())
                .setGrantType(GrantType.CLIENT_CREDENTIALS)
                .setClientId(hostInfo.getClientId())
                .setClientSecret(hostInfo.getClientSecret())
                .setScope(Office365LibraryConstants.GRAPH_SCOPE)
                .buildBodyMessage();
        try {
            return new OAuthClient(new URLConnectionClient()).accessToken(request, OAuthJSONAccessTokenResponse.class).getAccessToken();
        } catch (OAuthProblemException e) {
            // Only problems whose description contains the not-consented code are converted; the
            // rest are rethrown as they are.
            if (e.getDescription() != null && e.getDescription().contains(NOT_CONSENTED)) {
                throw new NotConsentedClientIdException(e.getDescription(), e);
            }
            throw e;
        }
    }

    private String acquireWithCertificate() throws Exception {
        CertificateInfo certificateInfo = hostInfo.getCertificateInfo();
        // The pair holds the private key first and the certificate second, the order the builder
        // below takes them in.
        Pair<PrivateKey, X509Certificate> certificate = CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(),
                certificateInfo.getPassword());
        ConfidentialClientApplication application = ConfidentialClientApplication
                .builder(hostInfo.getClientId(), ClientCredentialFactory.createFromCertificate(certificate.getOne(), certificate.getTwo()))
                .authority(Office365LibraryConstants.LOGIN_URL + hostInfo.getTenantId() + "/")
                .build();
        try {
            // acquireToken returns a future; get() blocks until MSAL answers and wraps its failure
            // in an ExecutionException.
            return application.acquireToken(ClientCredentialParameters.builder(Collections.singleton(Office365LibraryConstants.GRAPH_SCOPE))
                    .build()).get().accessToken();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause.getMessage() != null && cause.getMessage().contains(NOT_CONSENTED)) {
                throw new NotConsentedClientIdException(cause.getMessage(), cause);
            }
            // The cause itself is rethrown when it is an Exception, so callers see the MSAL error
            // rather than the wrapper; a cause that is an Error leaves inside the
            // ExecutionException.
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }

    private String getTokenUrl() {
        // E.g. tenant t gives LOGIN_URL followed by t/oauth2/v2.0/token.
        return Office365LibraryConstants.LOGIN_URL + hostInfo.getTenantId() + "/oauth2/v2.0/token";
    }

    /**
     * All items of a listing, following its next pages.
     */
    private static <T, B extends IRequestBuilder, P extends IBaseCollectionPage<T, B>> List<T> collect(P page, Function<B, P> next) {
        List<T> result = new ArrayList<>();
        // A null first page gives an empty list. Each pass adds the current page, then builds and
        // runs the request for the next page, until there is none.
        while (page != null) {
            result.addAll(page.getCurrentPage());
            page = page.getNextPage() == null ? null : next.apply(page.getNextPage());
        }
        return result;
    }

    /**
     * The object, or null when the service answers that it does not exist.
     */
    private static <T> T orNull(Supplier<T> request) {
        try {
            return request.get();
        } catch (GraphServiceException e) {
            // Only 404 becomes null; other service errors, such as 403, are rethrown.
            if (e.getResponseCode() == HTTP_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    private static List<Option> options(String... namesAndValues) {
        List<Option> result = new ArrayList<>();
        // Arguments must come in name and value pairs: ("$select", "id") gives one option, and an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.add(new QueryOption(namesAndValues[i], namesAndValues[i + 1]));
        }
        return result;
    }

    private static List<String> list(String... values) {
        // A fixed-size list backed by the array, used only to build STRONGER_PERMISSIONS.
        return Arrays.asList(values);
    }
}
