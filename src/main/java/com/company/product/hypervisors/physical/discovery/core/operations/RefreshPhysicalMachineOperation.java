/*
 * Rediscovers one physical machine and records the outcome as its condition: NORMAL on success,
 * INACCESSIBLE on any failure, or INACCESSIBLE_VIA_PROXY for proxy-related failures. Discovery
 * errors are reported to alerter and not rethrown, so the condition is written in either case. The
 * condition and update time are then set inside a gr.write block on a reattached machine.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshPhysicalMachineOperation extends AbstractDiscoveryOperation {

  @Autowired
  private GenericResolver gr;
  @Autowired
  private PhysicalMachineService physicalMachineService;
  /**
   * Text searched for in the root cause's message to tell proxy failures apart.
   */
  private final String VIA_PROXY = "via proxy";


  public void run(RefreshPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
    try {
      PhysicalMachine pm = gr.reattach(request.getPhysicalMachine());
      Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
      try {
        DiscoverPhysicalMachineRequest discoveryRequest = new DiscoverPhysicalMachineRequest(pm);
        physicalMachineService.discover(discoveryRequest);
      } catch (Throwable t) {
        alerter.error(t);
        condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable rootCause = Utils.getRootCause(t);
        // Example: a root cause whose message contains the proxy text gives
        // INACCESSIBLE_VIA_PROXY, unless it is a TimeoutException whose detail says the proxy
        // response could not be handled, which stays INACCESSIBLE.
        if (rootCause.getMessage() != null && rootCause.getMessage().contains(VIA_PROXY)) {
          Boolean cannotHandleProxy = false;
          if (rootCause instanceof TimeoutException) {
            String causedDetailMessage = ((TimeoutException) rootCause).getCausedDetailMessage();
            if (causedDetailMessage != null
                && causedDetailMessage.contains("Unable to handle response from Proxy Transporter...")) {
              cannotHandleProxy = true;
            }
          }
          if (!cannotHandleProxy) {
            condition = Hierarchical.CONDITION.INACCESSIBLE_VIA_PROXY;
          }
        }
      }
      markAs(pm, condition);
    }  catch (PhysicalDiscoveryServiceException t) {
      throw t;
    } catch (Throwable t) {
      throw new PhysicalDiscoveryServiceException(t);
    }
  }

  /**
   * Reattaches inside the write callback and changes that instance rather than the one passed in.
   */
  private void markAs(PhysicalMachine physicalMachine, Hierarchical.CONDITION condition) throws Exception {
    gr.write(()->{
      PhysicalMachine pmLocal = gr.reattach(physicalMachine);
      pmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
    });
  }
}
