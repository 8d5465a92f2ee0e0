/*
 * Controls the socket on the master tenant that remote tenants connect to, and notifies each
 * connected remote tenant before dropping it. Restart, shutdown and port changes all go through
 * shutdownMSP. It notifies and disconnects every enabled, connected tenant, force-closes any
 * connections left, marks the state as stop in progress and shuts the server. restart then
 * initializes listening again. The public methods restart, start, shutdown,
 * updateMSPInfoForAllRemoteTenants and sendPingToAllRemoteTenants catch Throwable and report it to
 * the alerter. Only shutdown tells its caller about a failure, through its return value.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The Class MspConnectionService is used to start, shut down and restart the MSP
 * connection between the Master Tenant and the connected remote tenants
 */
@Service
public class MspConnectionService {

    private final MspPreLoadService mspPreLoadService;
    private final TenantService tenantService;
    private final RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    private final LicensingService licensingService;
    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    /**
     * Handles when console port is changed
     */
    public void onPortChanged(int newPort){
        // A port change is ignored, and nothing restarts, unless the socket service says the
        // socket is ready for a restart on the new port.
        if(RemoteTenantConnectionInfoService.isMSPSocketReadyForRestart(newPort)){
            // The request carries the new port, which shutdownMSP passes to each connected tenant
            // through notifyMspRestartListening.
            restart( new MSPConnectionRequest().setPortChanged(newPort) );
        }
    }

    /**
     * If multi-tenant mode is enabled on the master tenant and remote tenants are licensed,
     * shuts down and restarts listening
     */
    public void restart(MSPConnectionRequest request) {
        try{
            // Listening is neither stopped nor restarted unless multi-tenant mode is on, this is
            // the master tenant and the license allows remote tenants.
            if(!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant() ||  !licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false)){
                return;
            }
            // Shutdown runs first, so tenants are notified and the old listener is closed before
            // initializeListening opens it again. The certificate-changed flag goes to both steps.
            shutdownMSP(request);
            remoteTenantConnectionInfoService.initializeListening(request.isCertificateChanged());
        } catch (Throwable t){
           // Any failure, including one thrown by shutdownMSP, is only logged through the alerter,
           // and the caller gets no signal.
           alerter.error(t);
        }
    }

    /**
     * Starts listening for remote tenant connections
     */
    public void start(){
        try {
            // Unlike restart, start checks neither multi-tenant mode nor the license, and it
            // always passes false for the certificate flag.
            remoteTenantConnectionInfoService.initializeListening(false);
        } catch(Throwable t){
            alerter.error(t);
        }


    }

    /**
     * Shuts down MSP listening; returns false if it failed
     */
    public boolean shutdown(MSPConnectionRequest.MSPInstallmentType type) {
        try {
            // Only the installment type is set on the request. shutdownMSP returns without error
            // when this is not the master tenant or nothing is listening, and that still counts as
            // success here.
            shutdownMSP( new MSPConnectionRequest().setType(type) );
            return true;
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }

    /**
     * Sends the given name, contact email, phone and website to every enabled tenant that is
     * currently connected.
     */
    public void updateMSPInfoForAllRemoteTenants(MSPInfo mspInfo){
        try {
            Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
            tenants.stream().filter(tenant-> remoteTenantConnectionInfoService.isConnected(tenant.getUuid())).forEach(
                    tenant-> {
                        try {
                            // A failure for one tenant is logged and the loop goes on with the
                            // rest. Other errors, such as one while listing tenants, stop the
                            // whole update at the outer catch.
                            mspPreLoadService.notifyMspInfoChange(tenant.getUuid(),mspInfo.getName(),mspInfo.getContactEmail(),mspInfo.getContactPhone(),mspInfo.getWebsite());
                        } catch (MspManagementException e) {
                            alerter.error(e);
                        }
                    }
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Throws instead of alerting, so each public caller decides how to report a failure.
     */
    private void shutdownMSP(MSPConnectionRequest request) throws Exception {
        // Only the master tenant in multi-tenant mode owns the listener. Elsewhere, and when
        // nothing is listening, the method returns without touching any state.
        if(!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()){
            return;
        }
        if(!RemoteTenantConnectionInfoService.isMSPListening()){
            return;
        }
        Collection<Tenant> tenants = tenantService.getEnabledTenant(true);
        // Only tenants that are both enabled and currently connected are notified and disconnected
        // here.
        tenants.stream().filter(tenant-> remoteTenantConnectionInfoService.isConnected(tenant.getUuid())).forEach(
            t-> {
            try {
                // Exactly one notice is chosen, with a certificate change first: a request with
                // both a new certificate and a new port sends only the certificate notice. A port
                // of -1 means no port change, and an update request sends -1 as the port. A
                // request with none of these sends no notice but still disconnects the tenant.
                if(request.isCertificateChanged()){
                    mspPreLoadService.notifySslCertificateChange(t.getUuid());
                } else if(request.getPortChanged()!=-1){
                    mspPreLoadService.notifyMspRestartListening(t.getUuid(),request.getPortChanged());
                } else if(request.isUpdate()){
                    mspPreLoadService.notifyMspRestartListening(t.getUuid(),-1);
                }
                // The disconnect comes after the notice. A MspManagementException from either step
                // is logged, and the next tenant is still processed.
                remoteTenantConnectionInfoService.disconnectRemoteTenant(t.getUuid(),request.isCertificateChanged());
            } catch (MspManagementException e) {
                alerter.error(e);
            }
        });

        // Runs after the per-tenant loop, so any connection still open once the notified tenants
        // are dropped is closed as well.
        remoteTenantConnectionInfoService.forceShutdownAllConnectionIfAny();

        // The state is set to stop in progress before the server is shut down.
        RemoteTenantConnectionInfoService.updateMSPState(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.STOP_IN_PROGRESS,alerter);
        alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.start");
        RemoteTenantConnectionInfoService.shutdownMSPServer(alerter);
    }

    public void sendPingToAllRemoteTenants(){
        try {
            // Pings go to the uuids the socket service reports as connected, not to the
            // enabled-tenant list. An exception from one ping skips the remaining tenants.
            Collection<String> uuids = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            uuids.forEach(mspPreLoadService::sendPing);
        } catch(Throwable t){
            alerter.error(t);
        }
    }



    /**
     * Constructor injection, where the AlerterMSPConnection qualifier picks the alerter bean.
     */
    public MspConnectionService(MspPreLoadService mspPreLoadService, TenantService tenantService, RemoteTenantConnectionInfoService remoteTenantConnectionInfoService, LicensingService licensingService, @Qualifier("AlerterMSPConnection") Alerter alerter) {
        this.mspPreLoadService = mspPreLoadService;
        this.tenantService = tenantService;
        this.remoteTenantConnectionInfoService = remoteTenantConnectionInfoService;
        this.licensingService = licensingService;
        this.alerter = alerter;
    }
}
