/*
 * Connects tenant lifecycle events and a periodic schedule to TapeService. Each lifecycle callback
 * forwards its request to the matching TapeService method. Most of these calls run inside a
 * closure executed as the system account of the request's tenant, and they report failures to the
 * tape alerter rather than throwing them. Only the master tenant sets up the periodic discovery
 * schedule and, at startup, registers this instance with the alerter. The after-enable step for
 * normal tenants is queued on the task executor instead of running inline, and each periodic tick
 * calls tapeService.runPeriodicDiscovery.
 */
package com.company.product.services.tape.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

  @Autowired
  @Qualifier("AlerterTape")
  private Alerter alerter;
  @Autowired
  private TapeService tapeService;

  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    if (request.isMasterTenant()) {
      // Only the master tenant does this, so no other tenant ever sets up this schedule; the
      // second argument is the setting key for the discovery frequency.
      setupPeriodicUpdates(Lang.get("services.tape.task.periodic.updates"), "system.tape.discovery.frequency");
    }
    // Both conditions must hold, so a master tenant that is enabled again after startup does not
    // register its listeners a second time.
    if (request.isStartup() && request.isMasterTenant()) {
      alerter.addListenersForInstance(this);
    }
    // The error is caught inside the closure and sent to the alerter, so a tape failure does not
    // stop the rest of the tenant enable.
    new RunAsClosureNoReturn() {
      @Override
      public void execute() {
        try {
          tapeService.processOnTenantEnable(request);
        } catch (Exception error) {
          alerter.error(error);
        }
      }
    }.runAsSystemNoException(request.getTid());
  }

  @Override
  public void tenantAfterEnable(TenantLifecycleRequest request) {
    if (request.isNormalTenant()) {
      // The work runs later on the task executor under a system account built from the tenant id;
      // the lambda ignores childManager and reports any error to the alerter itself.
      taskExecutorService.queue(Lang.get("services.tape.task.start.orphans"), BasicAccountInfo.createSystem(request.getTid()), (childManager) -> {
        try {
          tapeService.processOnTenantAfterEnable(request);
        } catch (Exception error) {
          alerter.error(error);
        }
      });
    }
  }

  @Override
  public void tenantDisable(TenantLifecycleRequest request) throws Exception {
    new RunAsClosureNoReturn() {
      @Override
      public void execute() throws Exception {
        // Unlike the other callbacks, this one does not catch the exception here; anything
        // processOnTenantDisable throws is left to runAsSystemNoException.
        tapeService.processOnTenantDisable(request);
      }
    }.runAsSystemNoException(request.getTid());

  }

  @Override
  public void tenantAfterDisable(TenantLifecycleRequest request) {
    new RunAsClosureNoReturn() {
      @Override
      public void execute() {
        try {
          tapeService.processOnTenantAfterDisable(request);
        } catch (Exception error) {
          alerter.error(error);
        }
      }
    }.runAsSystemNoException(request.getTid());
  }

  @Override
  public void tenantRemove(TenantRemoveLifecycleRequest request) {
    // Only destroying removals reach TapeService; any other removal is ignored here, although
    // tenantAfterRemove still runs for every removal.
    if (request.isDestroy()) {
      new RunAsClosureNoReturn() {
        @Override
        public void execute() {
          try {
            tapeService.processOnTenantRemove(request);
          } catch (Exception error) {
            alerter.error(error);
          }
        }
      }.runAsSystemNoException(request.getTid());
    }
  }

  @Override
  public void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
    new RunAsClosureNoReturn() {
      @Override
      public void execute() {
        try {
          tapeService.processOnTenantAfterRemove(request);
        } catch (Exception error) {
          alerter.error(error);
        }
      }
    }.runAsSystemNoException(request.getTid());
  }

  @Override
  protected void runPeriodicDiscovery() throws GenericServiceException {
    // Catching Throwable means even an Error from discovery is reported to the alerter instead of
    // escaping this periodic task.
    try {
      tapeService.runPeriodicDiscovery();
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  @Override
  protected String getActionName() {
    return Lang.get("autoupdate.scheduled.tapes.auto.refresh.action.name");
  }
}
