/*
 * Exposes registration and CRM bundle actions as a remoting API, validating input where needed and
 * then delegating each call to RegistrationService. Registration is refused when the server knows
 * its own EC2 instance ID and the caller supplies a different one, so the local ID from
 * ConfigurationInfoService acts as a gate. The three CRM bundle actions require the
 * PERMISSION_SEND_CRM_BUNDLE authority, and two of them pass the currently logged-in user from
 * AuthenticationService to the service layer. Failures inside the try blocks reach callers wrapped
 * in RegistrationManagementException.
 */
package com.company.product.services.registration.facade;

import com.company.product.api.services.registration.RegistrationManagement;
import com.company.product.api.services.registration.RegistrationManagementException;
import com.company.product.api.services.registration.dto.EncodedCrmBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.registration.core.call.CreateEncodedCrmBundleResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(RegistrationManagement.class)
public class RegistrationFacade implements RegistrationManagement {

  @Autowired
  private RegistrationService registrationService;

  @Autowired
  private ConfigurationInfoService configurationInfoService;

  @Autowired
  private AuthenticationService authenticationService;

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  public void register(String fullname, String username, String email, String password, @N String ec2InstanceId)
      throws RegistrationManagementException {
    try {
      // The instance check applies only on EC2: off EC2 the supplied ID is ignored and may be
      // null, while on EC2 a null or different ID stops registration before the service is called.
      if (isRunningOnEc2Instance() && !isLocalEc2InstanceId(ec2InstanceId)) {
        String reason = Lang.get("services.registration.crm.bundle.account.setup.fail4");
        throw new RegistrationManagementException(reason);
      }
      registrationService.register(fullname, username, email, password);
    } catch (Exception e) {
      throw new RegistrationManagementException(e);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  public boolean checkAwsInstanceId(String instanceId) throws RegistrationManagementException {
    // Validation sits outside the try block, so whatever it throws reaches the caller without
    // being wrapped.
    ValidationUtils.assertNotEmpty(instanceId, "common.error.empty.value", "instanceId");
    try {
      // Returns true only when a local ID exists and equals the given one, so off EC2 the answer
      // is always false.
      return isLocalEc2InstanceId(instanceId);
    } catch (Exception e) {
      throw new RegistrationManagementException(e);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  public boolean checkUserEmailNonPublic(String email) throws RegistrationManagementException {
    ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
    ValidationUtils.assertValidEmail(email, "common.error.valid.value", "email");
    try {
      return registrationService.checkUserEmailNonPublic(email);
    } catch (Exception e) {
      throw new RegistrationManagementException(e);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  public boolean checkUserEmailNonFake(String email) throws RegistrationManagementException {
    ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
    ValidationUtils.assertValidEmail(email, "common.error.valid.value", "email");
    // There is no try block here, so an exception from the service propagates unwrapped.
    return registrationService.checkFakeEmail(email);
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @Secured("PERMISSION_SEND_CRM_BUNDLE")
  public void markSendCrmBundleCompleted(boolean isLast) throws RegistrationManagementException {
    // Catches Throwable rather than Exception, so errors as well as exceptions become
    // RegistrationManagementException.
    try {
      registrationService.markSendCrmBundleCompleted(isLast);
    } catch (Throwable t) {
      throw new RegistrationManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @Secured("PERMISSION_SEND_CRM_BUNDLE")
  public boolean isReadyToSendCrmBundle(boolean isLast) throws RegistrationManagementException {
    try {
      // The readiness check is made for the user bound to the current request, not for a user
      // chosen by the caller.
      User user = authenticationService.getLoggedUser();
      return registrationService.isReadyToSendCrmBundle(user, isLast);
    } catch (Throwable t) {
      throw new RegistrationManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true)
  @Secured("PERMISSION_SEND_CRM_BUNDLE")
  public EncodedCrmBundleDto createEncodedCrmBundle(boolean isLast) throws RegistrationManagementException {
    try {
      User user = authenticationService.getLoggedUser();
      CreateEncodedCrmBundleResponse response = registrationService.createEncodedCrmBundle(user, isLast);
      // Only the bundle file contents and the key are copied from the service response into the
      // returned DTO.
      return new EncodedCrmBundleDto().setBundleFileContents(response.getBundleFileContents())
          .setKey(response.getKey());
    } catch (Throwable t) {
      throw new RegistrationManagementException(t);
    }
  }

  private boolean isLocalEc2InstanceId(String ec2InstanceId) {
    String localInstanceId = configurationInfoService.getLocalEc2InstanceId();
    // The null check on the local ID comes first, and equals yields false for a null argument, so
    // a set local ID with a null caller ID returns false.
    return (localInstanceId != null) && localInstanceId.equals(ec2InstanceId);
  }

  private boolean isRunningOnEc2Instance() {
    // Reads the configured local instance ID on each call instead of keeping the answer.
    return configurationInfoService.getLocalEc2InstanceId() != null;
  }

}
