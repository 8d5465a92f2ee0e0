/*
 * Lets a master tenant link this standalone installation to a remote MSP server and manage that
 * link through remote-callable operations. saveMspInfo fetches the MSP's details through a
 * MultitenancyManagement proxy, writes its certificate and stores an MSPInfo record through
 * mspService, then calls addConnection, which re-checks authorization and opens the socket through
 * standaloneSocketConnectionService. The notify methods, removeMSP and disconnect change that
 * stored record or the socket state. Some connection failures come back as response codes; every
 * other Throwable is wrapped in MspManagementException.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.event.EventConstants;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.util.Objects;

import org.apache.http.conn.ConnectTimeoutException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Each interface method here carries the same annotations: callable by the master tenant only,
 * gated by the ALLOW_ADD_MSP license property and the PERMISSION_MANAGE_MSP authority.
 */
@Service
@RemotingApiAction(StandaloneManagement.class)
public class StandaloneFacade implements StandaloneManagement {

    /**
     * isConnected returns an object that is null-tested: removeMSP and disconnect treat null as
     * having no connection, while getMspInfo passes the value straight into the DTO.
     */
    private final StandaloneSocketConnectionService standaloneSocketConnectionService;
    /**
     * Owns the persisted MSPInfo record; getMSP can return null when no MSP is stored, which is
     * why most callers guard against it.
     */
    private final MspService mspService;

    /**
     * Receives warnings and errors about the MSP link; the value comes from the constructor, which
     * carries the same qualifier.
     */
    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    @Qualifier("SettingsService")
    private final SettingsService settingsService;

    /**
     * Checks the given credentials against the remote MSP and returns the authorization result.
     * @throws MspManagementException 
     */
    @RemotingApiMethod(isMasterTenantAllowed=true,
                       isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public MspConnectResponse connect(MspConnectRequest request) throws MspManagementException {
    	// Works only from the request's own fields through MspUtils; nothing is read from or
    	// written to the stored MSP record.
    	try {
			CheckRemoteTenantAuthorizationResponseDto response = 
					MspUtils.checkRemoteAuthorization(request);
			return new MspConnectResponse()
						.setResult(response.getResult())
						.setReason(response.getReason());
		} catch (Throwable t) {
			// Only the direct cause is inspected, so a connect timeout or multitenancy failure
			// nested any deeper is rethrown as MspManagementException instead of being mapped.
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			}
			
			if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			}
			
			throw new MspManagementException(t);
		}
	}
    
    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException {
    	try {
    		// The stored record, if any, supplies the identifiers sent to the MSP and lets
    		// resolvePassword reuse the saved password.
    		MSPInfo msp = mspService.getMSP();
    		ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(request.getHost(), request.getPort(), 5000, 120000);
    		MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
        
	        // Example: when the stored record has host h and port p, a request for the same h and
	        // p with the password "$FAKE_PASSWORD$" sends the stored password instead.
	        String password = resolvePassword(msp, request);
	        
	        // Unlike connect, this call also reports this product's short version to the MSP.
	        CheckRemoteTenantAuthorizationResponseDto response = multitenancyManagement.connectAndGetCertificate(
	                new CheckRemoteTenantAuthorizationRequest()
	                        .setUsername(request.getUsername())
	                        .setPassword(password)
	                        .setStUuid(msp != null ? msp.getStUuid() : null)
	                        .setTenantUuid(msp != null ? msp.getUuid() : null)
	                        .setProductVersion(VersionService.getProductVersion().getShortVersion()));
	        
			// The certificate is copied into the response only when the remote reports that
			// getting it succeeded; otherwise the field is null.
			return new MspConnectResponse()
						.setResult(response.getResult())
						.setReason(response.getReason())
						.setCertificateDto(response.isGetCertificateOK() ? response.getCertificate() : null);
		} catch (Throwable t) {
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			}
			
			if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			}
			
			throw new MspManagementException(t);
		}
	}

    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException {
        // Persists the MSP only after the remote returns its details, then opens the connection
        // through addConnection.
        try {
            MSPInfo msp = mspService.getMSP();
            String password = resolvePassword(msp, request);
            
            ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(request.getHost(), request.getPort(), 5000, 120000);
            MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
        
            GetMspInfoResponse response = multitenancyManagement.getMspInfo(
                new CheckRemoteTenantAuthorizationRequest()
                    .setUsername(request.getUsername())
                    .setPassword(password)
                    .setStUuid(msp != null ? msp.getStUuid() : null)
                    .setTenantUuid(msp != null ? msp.getUuid() : null));

            // Host, port, username and resolved password come from the request, while name,
            // identifiers, listening port and contact fields come from the remote; both change
            // flags start out false.
            if (response.getMspInfo() != null) {
                MSPInfo mspInfo = new MSPInfo()
                        .setName(response.getMspInfo().getName())
                        .setUuid(response.getMspInfo().getUuid())
                        .setStUuid(response.getMspInfo().getStUuid())
                        .setHost(request.getHost())
                        .setPort(request.getPort())
                        .setListeningPort(response.getMspInfo().getListeningPort())
                        .setUsername(request.getUsername())
                        .setPassword(password)
                        .setContactEmail(response.getMspInfo().getContactEmail())
                        .setContactPhone(response.getMspInfo().getContactPhone())
                        .setWebsite(response.getMspInfo().getWebsite())
                        .setIsUserCredentialChanged(false)
                        .setIsNewSSLCertificateInstalled(false);
                
                // Written before the record is saved, so a failure here leaves the previous stored
                // record untouched and goes to the catch below.
                CertificateUtils.generateCertificateFile(response.getCertificate(), "tomcat/cert/msp.cert");
                mspService.saveMSP(mspInfo);
            }
              
            // On success addConnection reloads the record just saved; if the remote sent no info,
            // it runs against whatever record was stored before, and fails its null assertion if
            // there is none.
            return response.isOK() ? addConnection() 
                                   : new MspConnectResponse()
                                       .setResult(response.getResult())
                                       .setReason(response.getReason());
        } catch (Throwable t) {
            // The same cause-based mapping as in connect and connectAndGetCertificate.
            if (t.getCause() instanceof ConnectTimeoutException) {
                return MspConnectResponse.connectTimeout();
            }
            
            if (t.getCause() instanceof MultitenancyManagementException) {
                return MspConnectResponse.incompatibleProduct();
            }
            
            throw new MspManagementException(t);
        }
    }
    
    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException {
        try {
            // Only these four contact fields are updated; connection settings and credentials stay
            // as stored.
            mspService.updateMSPInfo(request.getName(),
                                     request.getContactEmail(),
                                     request.getContactPhone(),
                                     request.getWebsite());
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }
    

    @RemotingApiMethod(isMasterTenantAllowed=true,
                       isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public void notifySslCertificateChange() throws MspManagementException {
        try {
            // Records in the stored MSP record that the MSP's SSL certificate has changed.
            mspService.updateMSPCertificateChanged();
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
	}
    

    @RemotingApiMethod(isMasterTenantAllowed=true,
                       isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public void notifyTenantDisabled() throws MspManagementException {
    	try {
    		// Sets a disabled flag on the socket service; the stored MSP record is not touched.
    		standaloneSocketConnectionService.setTenantDisabled(true);
    	} catch (Throwable t) {
    		throw new MspManagementException(t);
    	}
	}

    
    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void notifyMspRestartListening(int port) throws MspManagementException {
		try {
			// A port of -1 means the MSP no longer listens: a disabled alarm is raised with the
			// stored host, or an empty string when no record exists; any other value is saved as
			// the new port.
			if (port != -1) {
				mspService.updatePortChanged(port);
			} else {
				MSPInfo msp = mspService.getMSP();
				alerter.alarmWarning(EventConstants.SOURCE.MSP,
						new MSPDisabledEvent(msp != null ? msp.getHost() : ""));
			}
    		// Runs in both branches, so the socket service is flagged to restart whether the port
    		// changed or the MSP was disabled.
    		standaloneSocketConnectionService.setMSPServerSocketRestart(true);
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}
	

    @RemotingApiMethod(isMasterTenantAllowed=true,
                       isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public void notifyUserCredentialChange() throws MspManagementException {
    	try {
    		// Records the credential change in the stored MSP record.
    		mspService.updateMSPCredentialChanged();
    	} catch (Throwable t) {
    		throw new MspManagementException(t);
    	}
    }
    
    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public void removeMSP() throws MspManagementException {
    	try {
    		// Proceeds only when there is no connection or disconnect reports true; when
    		// disconnect returns false the method returns without removing anything.
    		if (Objects.isNull(standaloneSocketConnectionService.isConnected()) ||
    				standaloneSocketConnectionService.disconnect(alerter, settingsService)) {
    			
    			MSPInfo msp = mspService.getMSP();
    	    	// A failure telling the remote to drop this tenant is only reported through the
    	    	// alerter, so local removal still follows.
    	    	try {
	    			ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(msp.getHost(), msp.getPort(), 5000, 5000);
	    		    MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
	    		    multitenancyManagement.askRemoveRemoteTenant(
	    		    						new AskRemoveRemoteTenant()
	    		    							.setStUuid(msp.getStUuid())
	    		    							.setTenantUuid(msp.getUuid()));
    	    	} catch (Throwable t) {
    	    		alerter.error(t);
    	    	}
    	    	
    			// Deletes the stored record after the remote has been asked to remove this tenant.
    			mspService.removeMSP();
    	    	
    		}
    	} catch (Throwable t) {
    		throw new MspManagementException(t);
    	}
	}
	
    
    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public MspInfoDto getMspInfo() throws MspManagementException {
        try {
        	MSPInfo msp = mspService.getMSP();
        	
        	// Stays null when no MSP is stored, so callers get null instead of an exception.
        	MspInfoDto dto = null;
        	if (msp != null) {
        		dto = new MspInfoDto()
        				.setHost(msp.getHost())
        				.setPort(msp.getPort())
        				.setUsername(msp.getUsername())
        				.setContactEmail(msp.getContactEmail())
        				.setContactPhone(msp.getContactPhone())
        				.setWebsite(msp.getWebsite())
        				.setConnected(standaloneSocketConnectionService.isConnected());
        	}
            return dto;
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
	}

    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    @Override
    public MspConnectResponse addConnection() throws MspManagementException {

    	// Declared outside the try so the catch can put the MSP host into the disconnected alarm.
    	MSPInfo msp = null;
    	try {     
            msp = mspService.getMSP();
            // With no stored MSP this throws using the "common.no.item" key, and the catch below
            // handles that exception.
            ValidationUtils.assertNotNull(msp, "common.no.item", new Object[0]);
            // Authorization is checked with the stored record's host, port and credentials, not
            // with any caller input.
            CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(mspService.getMSP());
	
	        if (response.isOK()) {
                // A listening port of -1 from the remote means none was reported. Example: stored
                // 8443 and remote 9443 saves 9443 and opens the socket on 9443; remote -1 keeps
                // 8443 and connects there.
                if (response.getListeningPort() != -1 && 
                    msp.getListeningPort().intValue() != response.getListeningPort()) {
                    mspService.updatePortChanged(response.getListeningPort());
                }

                standaloneSocketConnectionService.addConnection(msp.getHost(),
                        response.getListeningPort() != -1 ? response.getListeningPort() : msp.getListeningPort().intValue(),
                        alerter, settingsService);
				return MspConnectResponse.ok();
	        } else {
	        	// Only TENANT_DELETED and TENANT_DISABLED cause side effects here; deletion
	        	// removes the stored record, disabling raises an alarm; every failed result is
	        	// still returned to the caller.
	        	if (AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
	        		mspService.removeMSP();
	        	} else if (AbstractConnectionResponse.RESULT.TENANT_DISABLED == response.getResult()) {
	        		alerter.alarmWarning(EventConstants.SOURCE.MSP, 
	        				new MSPDisabledEvent(msp.getHost()));
	        	}
	        	
				return new MspConnectResponse()
							.setResult(response.getResult())
 							.setReason(response.getReason());
	        }    	
        } catch (Throwable t) {
            // Unlike the other methods this tests the exception itself, not its cause, and maps
            // the three known failures to result codes without raising an alarm.
            if (t instanceof MSPHandshakeException) {
                return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CERTIFICATE_NOT_FOUND);
            } else if (t instanceof RpcConnectTimeoutException) {
                return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIME_OUT);
            } else if (t instanceof RpcHttpHostConnectException) {
                return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_REFUSED);
            } else {
                // Any other failure raises a disconnected alarm that carries the exception message
                // before being wrapped.
                alerter.alarmWarning(EventConstants.SOURCE.MSP, 
                                     new MSPDisconnectedEvent(msp != null ? msp.getHost() : "", t.getMessage()));
                throw new MspManagementException(t);
            }
        }            
	}

    /**
     * The stored password is used only when a record exists, the request password is the literal
     * "$FAKE_PASSWORD$", and both host and port match the stored record; in every other case the
     * request password is returned as given.
     */
    private static String resolvePassword(MSPInfo msp, MspConnectRequest request) {
        if (msp != null && "$FAKE_PASSWORD$".equals(request.getPassword())
                && Objects.equals(msp.getHost(), request.getHost())
                && Objects.equals(msp.getPort(), request.getPort())) {
            return msp.getPassword();
        }
        return request.getPassword();
    }

    /**
     * Dependencies come in through this constructor; the qualifiers choose which Alerter and
     * SettingsService beans are injected.
     */
    public StandaloneFacade(StandaloneSocketConnectionService standaloneSocketConnectionService, MspService mspService,
            @Qualifier("AlerterMSPConnection") Alerter alerter,
            @Qualifier("SettingsService") SettingsService settingsService) { 
        this.standaloneSocketConnectionService = standaloneSocketConnectionService;
        this.mspService = mspService;
        this.alerter = alerter;
        this.settingsService = settingsService;
    }

    @RemotingApiMethod(isMasterTenantAllowed=true,
            isTenantAllowed=false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void disconnect() throws MspManagementException {
		try {			
			// A null state throws here, and the catch below wraps that exception again, so callers
			// receive an MspManagementException whose cause carries the "Not connected to MSP"
			// message.
			if (Objects.isNull(standaloneSocketConnectionService.isConnected())) {
				throw new MspManagementException("Not connected to MSP");
			}
			
			// Only the socket is closed; the stored MSP record stays, unlike in removeMSP.
			standaloneSocketConnectionService.disconnect(alerter, settingsService);
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}	
    
}
