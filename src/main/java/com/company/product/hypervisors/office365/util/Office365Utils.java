/*
 * Static helpers for the Office 365 integration. They sort exceptions from Microsoft Graph, MSAL,
 * OAuth and the product's own layers into categories such as not authorized, access denied,
 * unlicensed, expired key or certificate and connection failure, and map a failure to a hierarchy
 * condition. They build an ExchangeGraphService from a discovery item's credentials and create
 * named type-group descriptors. They also map Graph model objects and backup items to display
 * names and protocol entry type ids. The mailbox, drive, site and team overloads of
 * createExchangeService each reattach their entity inside gr.readAndReturn and delegate to the
 * discovery-item overload, which calls getCertificateInfo only for certificate authentication.
 */
package com.company.product.hypervisors.office365.util;

import com.company.product.hypervisors.office365.discovery.core.exception.InsufficientPermissionsException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.Utils;
import com.microsoft.aad.msal4j.MsalServiceException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.User;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.net.SocketException;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.springframework.util.CollectionUtils;

public class Office365Utils {

    /**
     * Response code that resolveCondition treats as NOT_FOUND; any other Graph response code
     * leaves the condition INACCESSIBLE.
     */
    private static final int HTTP404 = 404;

    /**
     * Singular and plural display names returned by getClassName and getPluralClassName, keyed by
     * the Graph model type of the object passed in.
     */
    private static final String EXCHANGE_MAILBOX = "Exchange mailbox";
    private static final String ONE_DRIVE = "OneDrive";
    private static final String TEAM = "Team";
    private static final String GROUP = "Group";
    private static final String EXCHANGE_MAILBOXES = "Exchange mailboxes";
    private static final String ONE_DRIVES = "OneDrives";
    private static final String TEAMS = "Teams";
    private static final String SHARE_POINT = "SharePoint site";
    private static final String SHARE_POINTS = "SharePoint sites";
    private static final String GROUPS = "Groups";
    /**
     * Display names paired with an Office365TypeGroup.TYPE by the type-group factory methods
     * below, one constant per factory.
     */
    private static final String MAILBOX_GROUP_NAME = "Mailboxes";
    private static final String USER_MAILBOX_GROUP_NAME = "User Mailboxes";
    private static final String GROUP_MAILBOX_GROUP_NAME = "Group Mailboxes";
    private static final String OTHER_MAILBOX_GROUP_NAME = "Other Mailboxes";
    private static final String ONE_DRIVE_GROUP_NAME = "OneDrives";
    private static final String USER_DRIVE_GROUP_NAME = "User OneDrives";
    private static final String GROUP_DRIVE_GROUP_NAME = "Group OneDrives";
    private static final String SHARE_POINT_SITE_GROUP_NAME = "Sites";
    private static final String SHARE_POINT_PERSONAL_GROUP_NAME = "Personal Sites";
    private static final String SHARE_POINT_NON_PERSONAL_GROUP_NAME = "Non-Personal Sites";
    private static final String TEAM_GROUP_NAME = "Teams";
    private static final String SHARE_POINT_GROUP_GROUP_NAME = "Group Sites";

    /**
     * Tests only t itself, not its causes, so a wrapped token error is not recognised. Graph
     * errors match on a substring of the service error code, MSAL errors on a substring of the
     * message, and any OAuthProblemException or OAuth2ClientCredentialInvalidException counts
     * regardless of content.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return (t instanceof GraphServiceException &&
                ((GraphServiceException)t).getServiceError().code.contains("InvalidAuthenticationToken")) ||
                t instanceof OAuthProblemException ||
                t instanceof OAuth2ClientCredentialInvalidException ||
                (t instanceof MsalServiceException && t.getMessage().contains("AADSTS90002")) ||
                (t instanceof MsalServiceException && t.getMessage().contains("AADSTS700016"));
    }

    /**
     * Every exception this matches is also an OAuth2ClientCredentialInvalidException, so
     * isNotAuthorizedException returns true for it as well. A caller that checks both must test
     * this one first to tell the cases apart.
     */
    public static boolean isEnabledMfaException(Throwable t) {
        return t instanceof OAuth2ClientCredentialInvalidException && t.getMessage().contains("AADSTS50076");
    }

    /**
     * True for a Graph error whose service error code contains the denial marker, or for the
     * product's own InsufficientPermissionsException raised during discovery.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        return (t instanceof GraphServiceException &&
                ((GraphServiceException)t).getServiceError().code.contains("Authorization_RequestDenied")) ||
                t instanceof InsufficientPermissionsException;
    }

    /**
     * Delegates unchanged, so the SharePoint-specific rules live in SharePointUtils and not here.
     */
    public static boolean isNotAuthorizedSharePointException(Throwable t) {
        return SharePointUtils.isNotAuthorizedException(t);
    }

    public static boolean isAccessDeniedSharePointException(Throwable t) {
        return SharePointUtils.isAccessDeniedException(t);
    }

    /**
     * Unlike the other Graph checks, this matches on the service error message rather than its
     * code.
     */
    public static boolean isNotLicensedException(Throwable t) {
        return t instanceof GraphServiceException &&
                ((GraphServiceException)t).getServiceError().message.contains("SPO license");
    }

    /**
     * The description is null-checked before the substring test, so an OAuthProblemException
     * without a description returns false instead of failing.
     */
    public static boolean isKeyExpiredException(Throwable t) {
        return t instanceof OAuthProblemException &&
                ((OAuthProblemException)t).getDescription() != null &&
                ((OAuthProblemException)t).getDescription().contains("7000222");
    }

    /**
     * Null-safe for both the exception and its message. Both phrases must appear in the same
     * message, for example "certificate ... key used is expired" returns true, while a message
     * containing only "certificate" returns false. Causes are not inspected.
     */
    public static boolean isCertificateExpiredException(Throwable t) {
        return t != null &&
                t.getMessage() != null &&
                t.getMessage().contains("certificate") &&
                t.getMessage().contains("key used is expired");
    }

    /**
     * Same shape as isCertificateExpiredException: a non-null message must contain both
     * "certificate" and the registration phrase.
     */
    public static boolean isCertificateInvalidException(Throwable t) {
        return t != null &&
                t.getMessage() != null &&
                t.getMessage().contains("certificate") &&
                t.getMessage().contains("client assertion is not registered on application");
    }

    public static boolean isNotConsentedClienIdException(Throwable t) {
        return t instanceof NotConsentedClientIdException;
    }

    /**
     * Unwraps to the root cause first, so a SocketException or SSLException nested under any
     * number of wrapper exceptions still counts as a connection failure.
     */
    public static boolean isConnectionException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return rootCause instanceof SocketException || rootCause instanceof SSLException;
    }

    /**
     * Defaults to INACCESSIBLE and only narrows to NOT_FOUND when the root cause is a
     * GraphServiceException with response code 404. For example, a root cause with code 403, or a
     * root cause that is not a Graph error, stays INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;

        Throwable cause = Utils.getRootCause(throwable);
        if (cause instanceof GraphServiceException) {
            int errCode = ((GraphServiceException)cause).getResponseCode();
            if (errCode == HTTP404) {
                condition = Hierarchical.CONDITION.NOT_FOUND;
            }
        }

        return condition;
    }

    /**
     * Returns an ExchangeGraphService instance to work with exchange REST API
     */
    public static ExchangeGraphService createExchangeService(
            GenericResolver gr,
            Office365DiscoveryItem di,
            LoggerInfo loggerInfo) {
        // The discovery item's auth type decides which credential is passed: certificate
        // authentication sends a null secret plus loaded certificate info, otherwise the client
        // secret is sent and the certificate is null.
        final boolean isUseCertificate = di.getAuthType().isCertificate();

        // Because the certificate lookup sits inside the ternary, getCertificateInfo runs only for
        // certificate authentication, so secret-based items never touch the certificate inventory.
        final ExchangeGraphHostInfo exchangeGraphHostInfo =
                new ExchangeGraphHostInfo(
                        di.getTenantId(),
                        di.getClientId(),
                        isUseCertificate ? null : di.getClientSecret(),
                        isUseCertificate ? getCertificateInfo(gr, di.getClientCertificateVid()) : null
                );

        return new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo);
    }

    /**
     * Resolves the VID to an inventory id, loads the Certificate through the resolver and copies
     * its name, certificate content and password into a CertificateInfo.
     */
    public static CertificateInfo getCertificateInfo(GenericResolver gr, String certificateVid) {
        try {
            // A null resolver or a null or empty VID is rejected here, but the exception is caught
            // below like any lookup failure.
            if (gr == null || certificateVid == null || certificateVid.isEmpty()) {
                throw new RuntimeException("Cannot get certificate info for the Cert VID:" + certificateVid);
            }

            final Certificate certificate = gr.get(Certificate.class, InventoryTypeService.getIdFromVid(certificateVid));
            return new CertificateInfo(certificate.getName(), certificate.getCertificate(), certificate.getPassword());
        }
        catch (Throwable t) {
            // Every failure leaves as a RuntimeException with the original as its cause, including
            // the precondition exception above, which ends up wrapped twice.
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns an ExchangeGraphService instance to work with exchange REST API
     */
    public static ExchangeGraphService createExchangeService(
            GenericResolver gr,
            ExchangeMailbox mb,
            LoggerInfo loggerInfo) throws Exception {
        // Runs inside readAndReturn and reads the discovery item from the entity returned by
        // gr.reattach rather than from mb itself. The unchecked cast to T yields the
        // ExchangeGraphService this method returns.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ExchangeMailbox localMb = gr.reattach(mb);
                return (T)createExchangeService(gr, localMb.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Returns an ExchangeGraphService instance to work with exchange REST API
     */
    public static ExchangeGraphService createExchangeService(
            GenericResolver gr,
            OneDrive od,
            LoggerInfo loggerInfo) throws Exception {
        // Same reattach-then-delegate pattern as the mailbox overload, applied to a OneDrive.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                OneDrive localOd = gr.reattach(od);
                return (T)createExchangeService(gr, localOd.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Returns an ExchangeGraphService instance to work with exchange REST API
     */
    public static ExchangeGraphService createExchangeService(
            GenericResolver gr,
            SharePoint sharePoint,
            LoggerInfo loggerInfo) throws Exception {
        // Same reattach-then-delegate pattern, applied to a SharePoint site.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                SharePoint localSharePoint = gr.reattach(sharePoint);
                return (T)createExchangeService(gr, localSharePoint.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Returns an ExchangeGraphService instance to work with exchange REST API
     */
    public static ExchangeGraphService createExchangeService(
            GenericResolver gr,
            Team team,
            LoggerInfo loggerInfo) throws Exception {
        // Same reattach-then-delegate pattern, applied to the product's Team model, not the Graph
        // Team class.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Team localTeam = gr.reattach(team);
                return (T)createExchangeService(gr, localTeam.getDiscoveryItem(), loggerInfo);
            }
        });
    }

    /**
     * Each factory builds a new Office365TypeGroup on every call, pairing one TYPE constant with
     * its display name, so no instance is shared between callers.
     */
    public static Office365TypeGroup getMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.MAILBOX)
                .setName(MAILBOX_GROUP_NAME);
    }

    public static Office365TypeGroup getUserMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.USER_MAILBOX)
                .setName(USER_MAILBOX_GROUP_NAME);
    }

    public static Office365TypeGroup getGroupMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.GROUP_MAILBOX)
                .setName(GROUP_MAILBOX_GROUP_NAME);
    }

    public static Office365TypeGroup getOtherMailboxTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.OTHER_MAILBOX)
                .setName(OTHER_MAILBOX_GROUP_NAME);
    }

    public static Office365TypeGroup getOneDriveTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.ONE_DRIVE)
                .setName(ONE_DRIVE_GROUP_NAME);
    }

    public static Office365TypeGroup getUserOneDriveTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.USER_DRIVE)
                .setName(USER_DRIVE_GROUP_NAME);
    }

    public static Office365TypeGroup getGroupOneDriveTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.GROUP_DRIVE)
                .setName(GROUP_DRIVE_GROUP_NAME);
    }

    public static Office365TypeGroup getSharePointSiteTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_SITE)
                .setName(SHARE_POINT_SITE_GROUP_NAME);
    }

    public static Office365TypeGroup getSharePointPersonalTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL)
                .setName(SHARE_POINT_PERSONAL_GROUP_NAME);
    }

    public static Office365TypeGroup getSharePointNonPersonalTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL)
                .setName(SHARE_POINT_NON_PERSONAL_GROUP_NAME);
    }

    public static Office365TypeGroup getTeamTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.TEAM)
                .setName(TEAM_GROUP_NAME);
    }

    public static Office365TypeGroup getSharePointSiteGroupTypeGroup() {
        return new Office365TypeGroup()
                .setType(Office365TypeGroup.TYPE.SHARE_POINT_GROUP)
                .setName(SHARE_POINT_GROUP_GROUP_NAME);
    }

    /**
     * Checks run in a fixed order and the first match wins. A null or unrecognised object yields
     * an empty string. The Graph Team class is fully qualified because the product's own Team
     * model is also imported.
     */
    public static String getClassName(Object object) {
        if (object instanceof User) {
            return EXCHANGE_MAILBOX;
        }
        else if (object instanceof Drive) {
            return ONE_DRIVE;
        }
        else if (object instanceof com.microsoft.graph.models.extensions.Team) {
            return TEAM;
        }
        else if (object instanceof Site) {
            return SHARE_POINT;
        }
        else if (object instanceof Group) {
            return GROUP;
        }
        else {
            return "";
        }
    }

    /**
     * Uses the same check order as getClassName, so the singular and plural names always describe
     * the same type.
     */
    public static String getPluralClassName(Object object) {
        if (object instanceof User) {
            return EXCHANGE_MAILBOXES;
        }
        else if (object instanceof Drive) {
            return ONE_DRIVES;
        }
        else if (object instanceof com.microsoft.graph.models.extensions.Team) {
            return TEAMS;
        }
        else if (object instanceof Site) {
            return SHARE_POINTS;
        }
        else if (object instanceof Group) {
            return GROUPS;
        }
        else {
            return "";
        }
    }

    /**
     * Only SharePoint, ExchangeMailbox, OneDrive and Team supply a type group. Any other object,
     * or a null type group, returns null.
     */
    public static Integer getBackupObjectType(Object object) {
        Office365TypeGroup typeGroup = null;
        if (object instanceof SharePoint) {
            typeGroup = ((SharePoint)object).getOffice365TypeGroup();
        } else if (object instanceof ExchangeMailbox) {
            typeGroup = ((ExchangeMailbox) object).getOffice365TypeGroup();
        } else if (object instanceof OneDrive) {
            typeGroup = ((OneDrive) object).getOffice365TypeGroup();
        }  else if (object instanceof Team) {
            typeGroup = ((Team) object).getOffice365TypeGroup();
        }

        if (Objects.nonNull(typeGroup)) {
            // Several types share one protocol id: SHARE_POINT_SITE maps like
            // SHARE_POINT_NON_PERSONAL, MAILBOX like OTHER_MAILBOX, and ONE_DRIVE like USER_DRIVE.
            // Types without a case, such as GROUP_DRIVE, fall out of the switch and the method
            // returns null.
            switch (typeGroup.getType()) {
                case SHARE_POINT_SITE:
                case SHARE_POINT_NON_PERSONAL:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId();
                case SHARE_POINT_PERSONAL:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId();
                case SHARE_POINT_GROUP:
                    return  JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId();
                case OTHER_MAILBOX:
                case MAILBOX:
                    return JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId();
                case USER_MAILBOX:
                    return JavaProtocolExtender.EntryType.USER_MAILBOX.getId();
                case ONE_DRIVE:
                case USER_DRIVE:
                    return JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId();
                case GROUP_MAILBOX:
                    return JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId();
                case TEAM:
                    return JavaProtocolExtender.EntryType.TEAMS.getId();
            }
        }
        return null;
    }

    /**
     * Only USER and SHARED mailboxes are accepted. Calling equals on the constants makes a null
     * mailboxType return false.
     */
    public static boolean isSupportedMailboxType(ExchangeMailbox.MAILBOX_TYPE mailboxType) {
        return ExchangeMailbox.MAILBOX_TYPE.USER.equals(mailboxType) || ExchangeMailbox.MAILBOX_TYPE.SHARED.equals(mailboxType);
    }

    /**
     * CollectionUtils.isEmpty treats a null license list the same as an empty one, so true
     * requires at least one assigned license.
     */
    public static boolean hasLicense(User user) {
        return !CollectionUtils.isEmpty(user.assignedLicenses);
    }
}
