/*
 * Provides shared behaviour for transporter integrations, most of it around the backup
 * repositories assigned to a transporter host. runRepoAwareOperation locks and detaches every
 * assigned repository, runs a closure, then re-attaches the repositories and releases the locks.
 * detachRepositoriesOnTransporter and attachRepositoriesOnTransporter split that into two separate
 * calls, tagging and then selecting repositories by the POWER_OFF_TRANSPORTER detach reason.
 * prepareForDiscovery and canStartUpgrade take the host through gr.reattach and wrap any failure
 * in TransporterServiceIntegrationException.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.operation.RefreshTransporterInfoOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterServiceIntegration implements TransporterServiceIntegration
{
  @Autowired
  protected GenericResolver gr;

  @Autowired
  @Qualifier("AlerterDump")
  protected Alerter alerterDump;

  @Autowired
  @Qualifier("AlerterTransporter")
  protected Alerter alerter;

  @Autowired
  private BackupService backupService;

  @Autowired
  protected TaskExecutorService taskExecutorService;

  @Autowired
  private RefreshTransporterInfoOperation refreshTransporterInfoOperation;

  /**
   * For each repository it takes the lock, asserts it and only then detaches, so a repository is
   * not detached unlocked. If any step of that loop fails, the locks taken so far are released and
   * the closure never runs. A BackupServiceException is rethrown as is, a LockServiceException is
   * wrapped in BackupServiceException, and anything else is wrapped in
   * TransporterServiceException.
   */
  protected void runRepoAwareOperation(TransporterHost transporterHost, LockingConstants.LOCK_REASON lockReason, ExecuteClosure closure)
    throws BackupServiceException, TransporterServiceException
  {
    List<LockContainer> locks = new ArrayList<>();
    List<BackupRepository> backupRepositories;
    try
    {
      backupRepositories = backupService.getAssignedRepositories(transporterHost);
      for (BackupRepository backupRepository : backupRepositories)
      {
        LockContainer lock = backupService.lockBackupRepositoryForProcessing
          (
            backupRepository, toLockOwner(Lang.get("services.transporter.lock.upgrade", new Object[0])),
            true, true, lockReason
          );
        locks.add(lock);
        // The container is added to locks before this assert, so a lock that was not obtained is
        // still handed to the unlock on failure.
        LockUtils.assertLocked(lock);

        DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest();
        request.setDetachReason(StateInfo.DETACH_REASON.AUTO)
          .setBr(backupRepository)
          .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        backupService.detach(request);
      }
    }
    catch (BackupServiceException bse)
    {
      unlockRepositoryLocks(locks);
      throw bse;
    }
    catch (LockServiceException e)
    {
      unlockRepositoryLocks(locks);
      throw new BackupServiceException(e);
    }
    catch (Throwable t)
    {
      unlockRepositoryLocks(locks);
      throw new TransporterServiceException(t);
    }
    try
    {
      // Any failure of the closure, checked or unchecked, is rethrown wrapped in
      // TransporterServiceException, while the finally block below still re-attaches and unlocks.
      closure.execute();
    }
    catch (Throwable t)
    {
      throw new TransporterServiceException(t);
    }
    finally
    {
      // Re-attach the repositories detached above, whatever the outcome of the operation
      try
      {
        for (BackupRepository backupRepository : backupRepositories)
        {
          // The attach request gets the instance returned by gr.reattach, not the one loaded
          // before the closure ran.
          backupRepository = gr.reattach(backupRepository);
          AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest();
          attachRequest.setBr(backupRepository);
          backupService.attach(attachRequest);
        }
      }
      catch (BackupServiceException e)
      {
        // An attach failure is only reported through the alerter. It ends the loop, so the
        // remaining repositories are not re-attached, but the locks are still released below.
        alerter.error(e);
      }
      unlockRepositoryLocks(locks);
    }
  }

  private void unlockRepositoryLocks(List<LockContainer> locks)
  {
    // Releases the locks in insertion order; an empty list does nothing.
    locks.forEach(backupService::unlockBackupResources);
  }

  protected static LockOwner toLockOwner(String actionName)
  {
    return LockOwner.create(Lang.get("services.transporter.lock.owner.base", new Object[]{actionName}));
  }

  @Override
  public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request)
    throws TransporterServiceIntegrationException
  {
    try
    {
      TransporterHost transporterHost = gr.reattach(request.getTransporterHost());
      // A new host, or an existing one marked outdated, is checked first. With the default
      // checkTransporterVm this throws, which surfaces as TransporterServiceIntegrationException.
      if (request.isNew() || transporterHost.isOutdated()) checkTransporterVm(transporterHost);
      if (!request.isNew()) try
      {
        // Only existing hosts get their info refreshed. A TransporterServiceException from the
        // refresh is reported and does not fail the preparation.
        refreshTransporterInfoOperation.run(transporterHost);
      }
      catch (TransporterServiceException t)
      {
        alerter.error(t);
      }
    }
    catch (Throwable t)
    {
      throw new TransporterServiceIntegrationException(t);
    }
    return new PrepareForDiscoveryResponse();
  }

  @Override
  public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException
  {
    // Starts as true, so a host with no assigned repositories may always start an upgrade.
    boolean canStart = true;
    try
    {
      TransporterHost transporterHost = gr.reattach(request.getTransporterHost());
      List<BackupRepository> backupRepositories = backupService.getAssignedRepositories(transporterHost);
      // Any assigned SaaS repository blocks the upgrade
      for (BackupRepository br : backupRepositories)
      {
        if (br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY)
        {
          canStart = false;
          break;
        }
      }
    }
    catch (Throwable t)
    {
      throw new TransporterServiceIntegrationException(t);
    }
    return canStart;
  }

  /**
   * Refuses with FeatureNotSupportedException by default; because it is protected and not final,
   * subclasses can override it.
   */
  protected void checkTransporterVm(TransporterHost transporterHost) throws Exception
  {
    throw new FeatureNotSupportedException();
  }

  /**
   * Locks every assigned repository before detaching any, and detaches with reason
   * POWER_OFF_TRANSPORTER so that attachRepositoriesOnTransporter can select them later. The
   * finally block releases the locks on success and on failure, so on return the repositories stay
   * detached but unlocked. Returns true whenever no exception is thrown.
   */
  protected boolean detachRepositoriesOnTransporter(TransporterHost transporterHost, LockingConstants.LOCK_REASON lockReason)
    throws BackupServiceException, TransporterServiceException
  {
    List<LockContainer> locks = new ArrayList<>();
    try
    {
      List<BackupRepository> backupRepositories = backupService.getAssignedRepositories(transporterHost);
      for (BackupRepository backupRepository : backupRepositories)
      {
        LockContainer lock = backupService.lockBackupRepositoryForProcessing
          (
            backupRepository, toLockOwner(Lang.get("services.transporter.lock.stop", new Object[0])),
            true, true, lockReason
          );
        locks.add(lock);
        // Added to the list before the assert, so a lock that was not obtained is still released
        // in finally.
        LockUtils.assertLocked(lock);
      }
      for (BackupRepository backupRepository : backupRepositories)
      {
        DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest();
        request.setDetachReason(StateInfo.DETACH_REASON.POWER_OFF_TRANSPORTER)
          .setBr(backupRepository)
          .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        backupService.detach(request);
      }
    }
    catch (BackupServiceException bse)
    {
      throw bse;
    }
    catch (LockServiceException e)
    {
      throw new BackupServiceException(e);
    }
    catch (Throwable t)
    {
      throw new TransporterServiceException(t);
    }
    finally
    {
      unlockRepositoryLocks(locks);
    }
    return true;
  }

  /**
   * Attaches only repositories whose recorded detach reason is POWER_OFF_TRANSPORTER; ones
   * detached for other reasons, such as AUTO in runRepoAwareOperation, stay detached. Each attach
   * request asks to skip locking. The first failed attach stops the loop and is rethrown, a
   * BackupServiceException as is and anything else wrapped in TransporterServiceException.
   */
  protected boolean attachRepositoriesOnTransporter(TransporterHost transporterHost, LockingConstants.LOCK_REASON lockReason)
    throws BackupServiceException, TransporterServiceException
  {
    List<LockContainer> locks = new ArrayList<>();
    try
    {
      List<BackupRepository> backupRepositories = backupService.getAssignedRepositories(transporterHost);
      for (BackupRepository backupRepository : backupRepositories)
      {
        // Only repositories detached because the transporter was powered off are re-attached
        if (StateInfo.DETACH_REASON.POWER_OFF_TRANSPORTER.equals(backupRepository.getStateInfo().getDetachReason()))
        {
          AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest();
          attachRequest.setBr(backupRepository).setSkipLocking(true);
          backupService.attach(attachRequest);
        }
      }
    }
    catch (BackupServiceException bse)
    {
      throw bse;
    }
    catch (Throwable t)
    {
      throw new TransporterServiceException(t);
    }
    finally
    {
      unlockRepositoryLocks(locks);
    }
    return true;
  }

  @Override
  public boolean isTerminated(TransporterHost transporterHost) throws TransporterServiceIntegrationException
  {
    // Default answer for every host; subclasses may override it.
    return false;
  }

}
