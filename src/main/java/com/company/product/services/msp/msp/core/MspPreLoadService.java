/*
 * Answers questions about the current tenant, such as licensing, settings, time zones, formats,
 * branding, alarm counts and instance data, either from the local services or by a synchronous
 * remote call to the tenant's standalone installation. Every remote call goes through the private
 * invoke, which builds a RemoteCall and hands it to a SendingRequestToRemoteTenantHandler over the
 * connection held by MspProxyModule. Most public methods first check
 * MultitenancyInfoService.isRemoteTenant() and take the tenant id from the current context. Read
 * methods mostly catch remote failures, report them through the socket-request alerter and fall
 * back to a default or the local value. The notify methods and a few others instead pass the
 * MspManagementException on to the caller.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.event.EventManagement;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.settings.SettingsManagement;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;

import java.lang.reflect.Method;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * What the pages and services need to know about a tenant, read from wherever the tenant lives:
 * for a remote tenant its standalone installation is asked over the MSP connection, through the
 * remote API of that installation; for a local tenant the local services answer.
 */
@Service
public class MspPreLoadService implements EmailMultitenancyServiceAware, TimezoneMultitenancyServiceAware,
        SystemFormatsMultitenancyServiceAware, BrandingMultitenancyServiceAware {

    /**
     * Holds the live connections to remote tenants; it is passed to every request handler so the
     * handler can reach the tenant's socket.
     */
    @Autowired
    private MspProxyModule mspProxyModule;

    /**
     * Looks up remote API methods by action and name, so invoke can learn a call's return type
     * when the caller gives none.
     */
    @Autowired
    private RemotingSupportService remotingSupportService;

    /**
     * Every remote failure that this service swallows is reported here before the fallback value
     * is returned.
     */
    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Calls the method of the remote tenant's API and converts the result when a converter is
     * given.
     */
    public <T> T invokeMethodSync(InvokeMethodSyncRequest<?, ?> request) throws MspManagementException {
        // No returned class is passed, so the remote result is read as the return type of the
        // remote method.
        Object result = invoke(request.getAction(), request.getMethodName(), request.getTenantUuid(), null, request.getParameters());
        Function converter = request.getConverter();
        // The converter is a raw Function and the cast to T is unchecked, so a converter or caller
        // expecting the wrong type fails only where the caller assigns the result.
        return (T) (converter == null ? result : converter.apply(result));
    }

    /**
     * Calls the method of the tenant's remote API; the result is read as the returned class, or
     * as the method's return type when none is given.
     */
    public <T> T getDataFrom(String action, String methodName, String tid, @N Class<?> returnedClass, Object... parameters)
            throws MspManagementException {
        return (T) invoke(action, methodName, tid, returnedClass, parameters);
    }

    public boolean isConnected(String tid) {
        return mspProxyModule.isConnected(tid);
    }

    public void sendPing(String tid) {
        try {
            // Any failure is reported and swallowed, so a caller pinging many tenants in a loop
            // keeps going.
            invoke(STPreLoadManagement.class.getSimpleName(), "ping", tid, null);
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
        }
    }

    /**
     * Null when the remote tenant cannot give it; the failure is reported.
     */
    public LicensingStateDto getStateSnapshot() {
        try {
            // There is no local branch here: the call always goes to the tenant of the current
            // context.
            return invoke(LicensingManagement.class.getSimpleName(), "getStateSnapshot", currentTid(), null);
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            return null;
        }
    }

    /**
     * Null for a local tenant, and when the remote tenant cannot give it; the failure is reported.
     */
    public ProductInstanceInfoDto getInstanceInfo() {
        if (!MultitenancyInfoService.isRemoteTenant()) {
            return null;
        }
        try {
            return invoke(ConfigurationInfoManagement.class.getSimpleName(), "getInstanceInfo", currentTid(), null);
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            return null;
        }
    }

    public ProductConfigurationResponseDto getProductConfiguration() throws MspManagementException {
        // Unlike most reads here, a failure is not caught and reaches the caller as an
        // MspManagementException.
        return invoke(ConfigurationInfoManagement.class.getSimpleName(), "getProductConfiguration", currentTid(), null);
    }

    public CountByAlarmSeverityResponse getCountByAlarmSeverity(String tid) {
        try {
            Object counts = invoke(EventManagement.class.getSimpleName(), "getCountByAlarmSeverity", tid, null);
            // The remote answer arrives as the remote method's return type and is copied field by
            // field into a CountHolder through a JSON round trip.
            return new CountByAlarmSeverityResponse(convert(counts, CountHolder.class));
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            // On failure the response holds a freshly built CountHolder rather than null, so
            // callers always get a response object.
            return new CountByAlarmSeverityResponse(new CountHolder());
        }
    }

    public boolean canDo(LicensingConstants.PROPERTY property, boolean defaultValue) {
        // Always answered by the local licensing service, whether the tenant is remote or not.
        return licensingService.canDo(property, defaultValue);
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        if (!MultitenancyInfoService.isRemoteTenant()) {
            return settingsService.getBooleanValue(name, defaultValue);
        }
        try {
            // The remote setting arrives as a string. A null or empty value gives the default, and
            // anything else goes through Boolean.parseBoolean, so "TRUE" gives true while "yes" or
            // "1" gives false.
            String value = invoke(SettingsManagement.class.getSimpleName(), "getValue", currentTid(), null, name);
            return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            return defaultValue;
        }
    }

    public boolean isSupportCurrentOS() {
        // Boolean.TRUE.equals turns a null remote answer into false instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(remoteOrLocal("isSupportCurrentOS", autoUpdateService::isSupportCurrentOS));
    }

    public boolean isExternalDatabaseUsed() {
        return Boolean.TRUE.equals(remoteOrLocal("isUseExternalDatabase", externalDatabaseService::isExternalDatabaseUsed));
    }

    public LicenseInfoResponse getSecondLicenseInfo() throws Exception {
        return MultitenancyInfoService.isRemoteTenant()
                ? convert(invoke(STPreLoadManagement.class.getSimpleName(), "getSecondLicenseInfo", currentTid(), null), LicenseInfoResponse.class)
                : licensingService.getSecondLicenseInfo();
    }

    public ResourceUsageSummaryResponse getResourceUsageSummary(@N String tid) throws MspManagementException {
        return MultitenancyInfoService.isRemoteTenant()
                ? convert(invoke(STPreLoadManagement.class.getSimpleName(), "getResourceUsageSummary", currentTid(), null, tid), ResourceUsageSummaryResponse.class)
                : licensingService.getResourceUsageSummary(tid);
    }

    public void notifyMspInfoChange(String tid, String name, String email, String phone, String website) throws MspManagementException {
        // The contact fields are bundled into one DTO through its chained setters and sent as the
        // single parameter to the given tenant.
        invoke(StandaloneManagement.class.getSimpleName(), "updateMspContactInfo", tid, null,
                new UpdateMspContactInfoDto().setName(name).setContactEmail(email).setContactPhone(phone).setWebsite(website));
    }

    public void notifySslCertificateChange(String tid) throws MspManagementException {
        invoke(StandaloneManagement.class.getSimpleName(), "notifySslCertificateChange", tid, null);
    }

    public void notifyMspRestartListening(String tid, int port) throws MspManagementException {
        // The port is boxed into the parameter array of the remote call.
        invoke(StandaloneManagement.class.getSimpleName(), "notifyMspRestartListening", tid, null, port);
    }

    @Override
    public boolean isConfigured() {
        if (!MultitenancyInfoService.isRemoteTenant()) {
            return emailService.isConfigured();
        }
        try {
            // A remote tenant counts as email-configured exactly when its email host setting is
            // non-empty; null, empty or a failed call gives false.
            String host = invoke(SettingsManagement.class.getSimpleName(), "getValue", currentTid(), null, "system.email.host");
            return host != null && !host.isEmpty();
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            return false;
        }
    }

    @Override
    public String getDefaultTimezone() {
        // For a remote tenant that cannot be reached, the MSP's own default time zone is returned
        // instead.
        return remoteOrLocal("getDefaultTimezone", timezoneManagementService::getDefaultTimezone);
    }

    @Override
    public String getRawTimezoneList() {
        return remoteOrLocal("getRawTimezoneList", timezoneManagementService::getRawTimezoneList);
    }

    @Override
    public String getFullProductName() {
        return remoteOrLocal("getFullProductName", brandingResolver::getFullProductName);
    }

    @Override
    public SystemFormatsInfo getSystemFormatsInfo() {
        if (!MultitenancyInfoService.isRemoteTenant()) {
            return systemFormatsResolver.getSystemFormatsInfo();
        }
        try {
            // The remote DTO is copied into the local SystemFormatsInfo model by field names. If
            // the call fails, the MSP's own formats are used.
            SystemFormatsInfoDto dto = invoke(STPreLoadManagement.class.getSimpleName(), "getSystemFormatsInfo", currentTid(), null);
            return convert(dto, SystemFormatsInfo.class);
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            return systemFormatsResolver.getSystemFormatsInfo();
        }
    }

    /**
     * The web settings are the MSP's own, which remote tenants are shown under.
     */
    @Override
    public BrandingInfo getWebSettings() {
        return brandingResolver.getWebSettings();
    }

    /**
     * Answers a local tenant from the supplier. A remote tenant is asked through the
     * STPreLoadManagement method with the given name, and if that fails the failure is reported
     * and the supplier's local value is returned. The cast to T is unchecked, so the remote
     * method's return type must match what the supplier yields.
     */
    private <T> T remoteOrLocal(String stPreLoadMethod, java.util.function.Supplier<T> local) {
        if (!MultitenancyInfoService.isRemoteTenant()) {
            return local.get();
        }
        try {
            return invoke(STPreLoadManagement.class.getSimpleName(), stPreLoadMethod, currentTid(), null);
        } catch (Throwable t) {
            alerterSocketRequest.error(t);
            return local.get();
        }
    }

    private <T> T invoke(String action, String methodName, String tid, @N Class<?> returnedClass, Object... parameters) throws MspManagementException {
        try {
            // An explicit returned class wins. Otherwise the declared return type of the remote
            // method is looked up, which assumes the action and method name are known to
            // RemotingSupportService.
            Class<?> type = returnedClass;
            if (type == null) {
                Method method = remotingSupportService.getMethod(action, methodName);
                type = method.getReturnType();
            }
            RemoteCall call = new RemoteCall().setAction(action).setMethod(methodName).setTenantUuid(tid)
                    .setParameters(parameters == null ? new Object[0] : parameters);
            // The handler carries the tenant id, connection module, call and expected type, and
            // call() runs synchronously until the remote answer or a failure.
            return (T) new SendingRequestToRemoteTenantHandler(tid, mspProxyModule, call, type, methodName, alerterSocketRequest).call();
        } catch (MspManagementException e) {
            // MspManagementException passes through unchanged, and any other throwable is wrapped,
            // so callers only ever see this one checked type.
            throw e;
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

    /**
     * Copies a value into another type with the same field names.
     */
    private static <T> T convert(@N Object value, Class<T> type) {
        // Gson serializes the value and parses it back as the target type. Fields absent from the
        // target are dropped, fields absent from the source keep their defaults, and null stays
        // null.
        return value == null ? null : SerializationUtils.getSharedGsonInstance().fromJson(
                SerializationUtils.getSharedGsonInstance().toJson(value), type);
    }

    /**
     * The tenant of the current context according to MultitenancyInfoService; every call that
     * omits an explicit tid uses it.
     */
    private static String currentTid() {
        return MultitenancyInfoService.getTenantIdentifier();
    }
}
