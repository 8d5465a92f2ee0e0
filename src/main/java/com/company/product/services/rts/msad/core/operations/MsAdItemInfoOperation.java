/*
 * Fetches the properties of one AD object through the recovery service for a mounted session and
 * wraps them as an extended-info result. run registers a new ItemRecoveryOperation in the session
 * context's operation map under the context's lock. It then makes the getObjectProperties call for
 * the requested path, stores the converted properties as a succeeded result with one item found,
 * and returns the operation id for later polling.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.model.MsAdProperty;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsAdItemInfoOperation extends AbstractMsAdOperation {

  @Autowired
  private MsAdRecoveryService msAdRecoveryService;

  public String run(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
    try {
      ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
      String sessionUuid = request.getSessionUuid();
      String path = request.getPath();
      // A missing context makes getLOCK throw NullPointerException, which is wrapped by the catch
      // below.
      VirtualMountSessionContext context = getSessionContext(sessionUuid);
      synchronized (context.getLOCK()) {
        context.getOperations().put(operation.getId(), operation);
      }
      // If this call throws, the operation stays registered without a result, and the error
      // reaches the caller wrapped.
      ScriptResponse scriptResponse = msAdRecoveryService.getObjectProperties(context.getAgentSessionContext(), path);
      OlrCollectExtendedInfoResult result = new OlrCollectExtendedInfoResult(getItemExtendedInfo(scriptResponse));
      operation.setResult(result).setSucceeded().setFound(1);
      return operation.getId();
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  private ItemExtendedInfo getItemExtendedInfo(ScriptResponse scriptResponse) throws IOException {
    ScriptResponseData<MsAdProperty> scriptResponseData = scriptResponse.getResult(MsAdProperty.class);
    List<Property> properties = new ArrayList<>();

    // An unsuccessful script response gives an empty property list rather than an error, so the
    // operation is still marked succeeded.
    if (scriptResponseData.isSuccess()) {
      for (MsAdProperty adProperty : scriptResponseData.getData()) {
        properties.add(adProperty.toProperty());
      }
    }

    return new ItemExtendedInfo(properties);
  }
}
