/*
 * Gives a single entry point for Office 365 discovery items, passing each call to a dedicated
 * operation bean. Create, update and rollback go through manageDiscoveryItemOperation; removal and
 * certificate checks decide whether items may go. Refreshes either run inline or are queued on the
 * task executor, depending on the request's async flag. Single-object refreshes run their
 * operation and then return the entity passed through gr.reattach. Counts from the DAO and the
 * backup service report whether Office 365 is configured and in use.
 */
package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshExchangeMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.dao.Office365DiscoveryDao;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshExchangeMailboxOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshOneDriveOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshSharePointOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RefreshTeamOperation;
import com.company.product.hypervisors.office365.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * TARGET_CLASS proxying makes Spring hand out a class-based proxy, so callers depend on this
 * concrete class rather than an interface.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class Office365DiscoveryService implements ConfigurationInfoIntegration {
  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;

  @Autowired
  private GenericResolver gr;

  @Autowired
  private TaskExecutorService taskExecutorService;

  @Autowired
  private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

  @Autowired
  private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

  @Autowired
  private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

  @Autowired
  private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

  @Autowired
  private BackupObjectService backupObjectService;

  @Autowired
  private RefreshExchangeMailboxOperation refreshExchangeMailboxOperation;

  @Autowired
  private RefreshOneDriveOperation refreshOneDriveOperation;

  @Autowired
  private RefreshSharePointOperation refreshSharePointOperation;

  @Autowired
  private Office365DiscoveryDao office365DiscoveryDao;

  @Autowired
  private RefreshTeamOperation refreshTeamOperation;

  @Override
  @Transactional(readOnly = true)
  public boolean isConfigured() {
    // Reports configured as soon as the DAO counts at least one discovered item; a count of zero
    // means not configured.
    return getDiscoveryItemCount() > 0;
  }

  public Office365DiscoveryItem create(CreateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
    // Catches Throwable, so Errors as well as exceptions reach the caller as
    // Office365DiscoveryServiceException with the original as cause.
    try {
      return manageDiscoveryItemOperation.create(request);
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  public Office365DiscoveryItem update(UpdateOffice365DiscoveryItemRequest request) throws Office365DiscoveryServiceException {
    try {
      return manageDiscoveryItemOperation.update(request);
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  public void rollback(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
    try {
      manageDiscoveryItemOperation.rollback(di);
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  /**
   * Neither removal method wraps anything, so HypervisorDiscoveryServiceException or unchecked
   * exceptions from the operation pass straight through.
   */
  public OperationCheckResponse canRemove(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
    return removeDiscoveryItemOperation.canRun(di);
  }

  public void remove(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
    removeDiscoveryItemOperation.run(di);
  }

  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws Office365DiscoveryServiceException {
    refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
  }

  public void refresh(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
    try {
      // In the async path the method returns as soon as the task is queued. Refresh failures then
      // reach the request through failure(t) rather than the outer catch, which only sees errors
      // from queueing itself.
      if (request.isAsync()) {
        enqueue("office365.services.inventory.task.discovery",
                (factory) -> {
                  try {
                    refreshDiscoveryItemOperation.run(request);
                    // success() and failure() are called only on the queued path. A synchronous
                    // refresh signals the outcome by returning normally or throwing.
                    request.success();
                  } catch (Throwable t) {
                    request.failure(t);
                  }
                });
      } else {
        // A synchronous failure is caught below and rethrown wrapped.
        refreshDiscoveryItemOperation.run(request);
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  public ExchangeMailbox refresh(ExchangeMailbox exchangeMailbox, StopListener stopListener) throws Office365DiscoveryServiceException {
    try {
      refreshExchangeMailboxOperation.run(new RefreshExchangeMailboxRequest(exchangeMailbox, stopListener));
      // Returns the result of gr.reattach for the refreshed mailbox, so callers should use the
      // returned object rather than the argument.
      return gr.reattach(exchangeMailbox);
    } catch (Exception e) {
      throw new Office365DiscoveryServiceException(e);
    }
  }

  public OneDrive refresh(OneDrive oneDrive, StopListener stopListener) throws Office365DiscoveryServiceException {
    try {
      refreshOneDriveOperation.run(new RefreshOneDriveRequest(oneDrive, stopListener));
      return gr.reattach(oneDrive);
    } catch (Exception e) {
      throw new Office365DiscoveryServiceException(e);
    }
  }

  public SharePoint refresh(SharePoint sharePoint, StopListener stopListener) throws Office365DiscoveryServiceException {
    try {
      refreshSharePointOperation.run(new RefreshSharePointRequest(sharePoint, stopListener));
      return gr.reattach(sharePoint);
    } catch (Exception e) {
      throw new Office365DiscoveryServiceException(e);
    }
  }

  public Team refresh(Team team, StopListener stopListener) throws Office365DiscoveryServiceException {
    try {

      // Each team refresh gets a new empty map, so nothing placed in it carries over between
      // calls.
      refreshTeamOperation.run(new RefreshTeamRequest(team, new HashMap<>(), stopListener));
      return gr.reattach(team);
    } catch (Exception e) {
      throw new Office365DiscoveryServiceException(e);
    }
  }

  /**
   * Mirrors refresh(request): the async path reports through success/failure on the request, and
   * the sync path throws wrapped errors.
   */
  public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws Office365DiscoveryServiceException {
    try {
      if (request.isAsync()) {
        enqueue("office365.services.inventory.task.discovery.all",
                (factory) -> {
                  try {
                    refreshAllDiscoveryItemsOperation.run(request);
                    request.success();
                  } catch (Throwable t) {
                    request.failure(t);
                  }
                });
      } else {
        refreshAllDiscoveryItemsOperation.run(request);
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws Office365DiscoveryServiceException {
    try {
      CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
      // The whole scan runs inside gr.read, and the response is filled from within the closure
      // before it is returned.
      gr.read(() -> {
        List<HostInfo> hostInfoList = new ArrayList<>();
        List<Office365DiscoveryItem> allDi = gr.getAll(Office365DiscoveryItem.class);
        for (Office365DiscoveryItem di : allDi) {
          // Items whose creation is still pending are skipped and contribute no HostInfo entry.
          if (di.getStateInfo().getChangeStatus().createIsPending()) {
            continue;
          }
          // Sums mailboxes, OneDrives and SharePoints whose discoveryItem is di; Teams are not
          // counted. For example, 3 mailboxes, 2 OneDrives and 0 SharePoints give a vmCount of 5.
          int itemCount = gr.getInstanceCount(ExchangeMailbox.class, null, "discoveryItem", di)
                          + gr.getInstanceCount(OneDrive.class, null, "discoveryItem", di)
                          + gr.getInstanceCount(SharePoint.class, null, "discoveryItem", di);
          HostInfo diInfo = new HostInfo();
          // Hardware version and socket count are fixed placeholders, so only vmCount varies per
          // item.
          diInfo.setHwVersion("")
                .setSocketCount(0)
                .setVmCount(itemCount);
          hostInfoList.add(diInfo);
        }
        response.setHostInfoList(hostInfoList);
      });
      return response;
    } catch (Exception e) {
      throw new Office365DiscoveryServiceException(e);
    }
  }

  public OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
    try {
      // Removal is allowed only when no discovery item references the certificate's vid. The
      // blocking items are returned in the response so the caller can show them.
      List<Office365DiscoveryItem> blockedDis = getByClientCertificateVid(InventoryTypeService.toVid(certificate));
      return new OperationCheckResponse(blockedDis,
                                        null,
                                        blockedDis.isEmpty());
    } catch (Throwable t) {
      throw new HypervisorDiscoveryServiceException(t);
    }
  }

  public List<Office365DiscoveryItem> getByClientCertificateVid(String clientCertificateVid) {
    // The disjunction matches items whose current or previous certificate vid equals the argument.
    // An item that has just switched away from a certificate therefore still blocks its removal.
    return gr.getMultipleByAttribute(Office365DiscoveryItem.class,
                                     Restriction.useDisjunction(),
                                     "clientCertificateVid",
                                     clientCertificateVid,
                                     "clientCertificateVidPrevious",
                                     clientCertificateVid);
  }

  @Override
  public long getBackupCount() {
    try {
      return backupObjectService.getCountByHvType(CommonConstants.HvType.OFFICE365);
    } catch (Exception e) {
      // Any checked or unchecked exception from the backup service is rethrown as a
      // RuntimeException with the original as cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  @Transactional(readOnly = true)
  public long getDiscoveryItemCount() {
    return office365DiscoveryDao.getDiscoveredItemCount();
  }

  @Override
  public long getReplicaCount() {
    // Always zero: no replica count is kept for this hypervisor type.
    return 0;
  }

  private void enqueue(String taskNameKey, TaskClosure closure) {
    // The task name is the localized text for the given key. The task runs with the account from
    // BasicAccountInfo.create(), and the closures passed here ignore their factory argument.
    taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
  }
}
