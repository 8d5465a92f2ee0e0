/*
 * Front door for tenant management: most public methods hand the request to one of the operation
 * beans (tenant create, update and remove, enabled state, remote tenant info, editing locks,
 * discovery). isConfigured, clearAlarmsForTenant and updateLastUsedAddress do their own work, and
 * wrap any Throwable in MultitenancyServiceException. Local and remote tenants are told apart with
 * isRemoteTenant: remote ones are judged by their open connection, local ones by running a
 * configuration check as system inside the tenant. Debug flags and the startup exception are
 * reached through static members, so they need no bean instance.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.handler.ReceivingRequestFromMspHandler;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.call.CheckRemoteTenantAuthorizationResponse;
import com.company.product.services.multitenancy.core.call.ConnectToRemoteTenantRequest;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.operations.DiscoverTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantInfoOperation;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantLockingOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantStateOperation;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.socket.ProxyModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;
    @Autowired
    protected TenantService tenantService;
    @Autowired
    protected ConfigurationInfoService configurationInfoService;
    @Autowired
    private ManageTenantStateOperation manageTenantStateOperation;
    @Autowired
    protected ManageTenantLockingOperation manageTenantLockingOperation;
    @Autowired
    private ManageRemoteTenantInfoOperation manageRemoteTenantInfoOperation;
    @Autowired
    private ManageTenantOperation manageTenantOperation;
    @Autowired
    private DiscoverTenantOperation discoverTenantOperation;
    @Autowired
    private ManageRemoteTenantOperation manageRemoteTenantOperation;
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    /**
     * The AlerterMt qualifier picks the alerter bean; clearAlarmsForTenant uses it, and being
     * protected it is open to subclasses.
     */
    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    @PostInitialize
    public void initialize() {
        this.manageTenantStateOperation.enableOnStartup();
    }

    /**
     * A remote tenant counts as configured only while a connection for its uuid is open; a local
     * tenant counts as configured when its product configuration reports the mandatory settings
     * filled in. Any Throwable from either path, a null tenant included, comes out as
     * MultitenancyServiceException.
     */
    public boolean isConfigured(Tenant tenant) throws MultitenancyServiceException {
        try {
            if (tenant.isRemoteTenant()) {
                return this.remoteTenantConnectionInfoService.isConnected(tenant.getUuid());
            } else {
                // The lookup runs as system with the tenant's uuid. The generic result of execute
                // is cast back to ProductConfigurationResponse, so a wrong type or a null response
                // surfaces through the catch below.
                ProductConfigurationResponse response = (ProductConfigurationResponse) new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        T t = (T) MultitenancyService.this.configurationInfoService.getProductConfiguration();
                        return t;
                    }
                }.runAsSystem(tenant.getUuid());

                return response.areMandatoryConfigured();
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public Tenant create(CreateTenantRequest request) throws MultitenancyServiceException {
        return manageTenantOperation.create(request);
    }

    public Tenant update(UpdateTenantRequest request) throws MultitenancyServiceException {
        return manageTenantOperation.update(request);
    }

    public void rollback(Tenant tenant) throws MultitenancyServiceException {
        manageTenantOperation.rollback(tenant);
    }

    public void enable(EnableTenantRequest request) throws MultitenancyServiceException {
        this.manageTenantStateOperation.enable(request);
    }

    public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
        this.manageTenantStateOperation.setEnabledState(request);
    }

    /**
     * Changes only the master tenant's enabled state; the reason goes through unchanged to the
     * state operation.
     */
    public void setMasterTenantState(boolean enable, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        this.manageTenantStateOperation.setMasterTenantState(enable, reason);
    }

    public void startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        this.manageTenantStateOperation.startEnabledNonStartedLocalTenants(reason);
    }

    /**
     * Lets callers check removal through an OperationCheckResponse before calling remove with a
     * RemoveTenantRequest.
     */
    public OperationCheckResponse canRemove(Tenant tenant) throws MultitenancyServiceException {
        return manageTenantOperation.canRemove(tenant);
    }

    public void remove(RemoveTenantRequest request) throws MultitenancyServiceException {
        manageTenantOperation.remove(request);
    }

    public void discover(DiscoverTenantRequest request) throws MultitenancyServiceException {
        discoverTenantOperation.discover(request);
    }

    public void clearAlarmsForTenant(String tenantUuid) throws MultitenancyServiceException {
        try {
            // The tenant is looked up by uuid; whatever the lookup or the alerter throws is
            // wrapped in MultitenancyServiceException.
            Tenant tenant = this.gr.getByUuid(Tenant.class, tenantUuid);
            this.alerter.clearAlarmsForItem(tenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void updateLastUsedAddress(String tenantUuid, String host) throws MultitenancyServiceException {
        try {
            Tenant tenant = this.gr.getByUuid(Tenant.class, tenantUuid);
            // Writes the host into the tenant's remote info and then saves the whole tenant. If
            // getRemoteTenantInfo returns null, the NullPointerException is wrapped like any other
            // failure.
            tenant.getRemoteTenantInfo().setLastUsedAddress(host);
            this.gr.save(tenant);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Both remote-info methods delegate: save returns the String the operation produces, and
     * revert passes the given RemoteTenantInfo along with the tenant id.
     */
    public String saveRemoteTenantInfo(String stUuid, Long tenantId) throws MultitenancyServiceException {
        return this.manageRemoteTenantInfoOperation.save(stUuid, tenantId);
    }

    public void revertRemoteTenantInfo(Long tenantId, RemoteTenantInfo remoteTenantInfo) throws MultitenancyServiceException {
        this.manageRemoteTenantInfoOperation.revert(tenantId, remoteTenantInfo);
    }

    /**
     * Unlike the other delegating methods this one declares no checked exception; the
     * authorization outcome comes back inside the response object.
     */
    public CheckRemoteTenantAuthorizationResponse checkUserAuthentication(ConnectToRemoteTenantRequest request) {
        return this.manageRemoteTenantOperation.checkUserAuthentication(request);
    }

    /**
     * The lock methods address a tenant by uuid, and isLocked and refreshExclusiveLock also by id.
     * Their String results come straight from the locking operation.
     */
    public boolean isLocked(String uuid, Long id) throws MultitenancyServiceException {
        return this.manageTenantLockingOperation.isLocked(uuid, id);
    }

    public String lockTenantForEditing(Tenant tenant) throws MultitenancyServiceException {
        return this.manageTenantLockingOperation.lockTenantForEditing(tenant);
    }

    public String refreshExclusiveLock(String uuid, Long id) throws MultitenancyServiceException {
        return this.manageTenantLockingOperation.refreshExclusiveLock(uuid, id);
    }

    public void dropExclusiveLock(String uuid) throws MultitenancyServiceException {
        this.manageTenantLockingOperation.dropLock(uuid);
    }

    /**
     * Static, so it can be read without the bean; it returns the static startupException of
     * ManageTenantStateOperation, one value shared by every caller.
     */
    public static Exception retrieveStartupException() {
        return ManageTenantStateOperation.startupException;
    }

    /**
     * Queues a task whose display name is the translated text for taskNameKey, with account info
     * from BasicAccountInfo.create(); it is protected so subclasses can queue work.
     */
    protected void enqueue(String taskNameKey, TaskClosure closure) {
        this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Sets the same two flags, in this order, on the receiving handler, the sending handler and
     * the proxy module, all through static setters.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ReceivingRequestFromMspHandler.setDebugMode(debugMode, logApiRequestsInDebugMode);
        SendingRequestToRemoteTenantHandler.setDebugMode(debugMode, logApiRequestsInDebugMode);
        ProxyModule.setDebugMode(debugMode, logApiRequestsInDebugMode);
    }
}
