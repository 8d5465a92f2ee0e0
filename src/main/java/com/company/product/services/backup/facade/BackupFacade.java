/*
 * Exposes backup repository, backup object and savepoint operations as remoting API methods, each
 * guarded by a Spring Security @Secured or @PreAuthorize annotation. Read methods turn a
 * ListRequest filter, or a default sort, into filter criteria, fetch entities through gr and hand
 * them to BackupDtoConverter to build DTOs. Write methods resolve their targets with getRepo,
 * getBoById or getSpById, build a request object from the core.call package and pass it to
 * BackupService. Create, open and update share fillData, which derives path and credentials per
 * repository type, and then schedule an attach. Repair methods register callbacks that start
 * verification or maintenance only after the repair reports success.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.BackupManagement;
import com.company.product.api.services.backup.BackupManagementException;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.CollectBackupObjectRemoveListRequestDto;
import com.company.product.api.services.backup.dto.CollectRemoveListResponseDto;
import com.company.product.api.services.backup.dto.CollectRepoMaintenanceInfoRequestDto;
import com.company.product.api.services.backup.dto.CollectSavepointRemoveListRequestDto;
import com.company.product.api.services.backup.dto.RemoveBackupObjectSavepointsRequestDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavePointRequestDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectFilter;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryFilter;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.model.SavepointFilter;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method below wraps failures raised inside its try block in
 * BackupManagementException, so callers of the remoting API see one checked exception type for
 * service-side errors.
 */
@Service
@RemotingApiAction(BackupManagement.class)
public class BackupFacade implements BackupManagement {

    /**
     * Target of the service requests built here: repository lifecycle, maintenance, verification,
     * discovery, removal and repair calls, plus the canRemove and canStart checks whose results
     * become OperationCheckResponseDto.
     */
    @Autowired
    private BackupService backupService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    /**
     * Builds OperationCheckResponseDto from blocking items and owning job and turns lock status
     * into lock reasons; its static convertTo maps enums between API and domain types.
     */
    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Converts repositories, backup objects, savepoint details and maintenance info into DTOs.
     */
    @Autowired
    private BackupDtoConverter backupDtoConverter;

    /**
     * Supplies the maintenance execution that collectRepoMaintenanceInfo reports for a repository
     * and maintenance type.
     */
    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    /**
     * Resolves child backup objects by UUID within a repository and reads the savepoints of a
     * backup object.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Supplies corruption state for full savepoints and the previous-savepoint lookup used for the
     * newest savepoint of a listed page.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Provides the shared and exclusive lock state shown on each savepoint DTO.
     */
    @Autowired
    private LockService lockService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException {
        try {
            // Without a request or filter the list falls back to sorting by repository name with
            // no criteria; the filter's criteria are translated into BackupRepositoryFilter terms
            // before the lookup.
            DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(BackupRepositoryFilter.NAME);
            ListResult list = gr.getList(BackupRepository.class, FilterUtils.convertCriteria(BackupRepositoryFilter.class, filter));
            List<BackupRepositoryDto> dtoList = toDtoBackupRepositories(list.getList());
            // The total sent with the DTOs is the ListResult's total count narrowed to int, not
            // the size of dtoList.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException {
        try {
            BackupRepository backupRepository = getRepo(id);
            // The converter receives the current time alongside the entity; the list method passes
            // one shared timestamp for all repositories instead.
            return backupDtoConverter.toDto(backupRepository, DatetimeUtils.getCurrentDatetime());
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public void updateLastViewed(Long id) throws BackupManagementException {
        try {
            // No id validation happens here; whatever backupService.updateLastViewed throws for a
            // bad id is wrapped below.
            backupService.updateLastViewed(id);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException {
        try {
            // Without a request or filter the objects are sorted by name; the DataFilter used here
            // is then changed in place by the lines below.
            com.company.product.ui.api.filter.DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : com.company.product.ui.api.filter.DataFilter.createSortedBy(BackupObjectFilter.NAME);
            // filter out child backup objects; they are listed after their parent
            com.company.product.ui.api.filter.DataFilterCriterion ignoreChildBoCriterion = new com.company.product.ui.api.filter.DataFilterCriterion()
                    .setName(BackupObjectFilter.IS_CHILD.toString())
                    .setType(DataFilterCriterion.TYPE.EQ)
                    .setValue(Boolean.FALSE.toString());
            // The criterion is appended to the caller's own criteria list when one exists,
            // otherwise a single-element list becomes the criteria; both the page query and the
            // count below then carry the same IS_CHILD=false restriction.
            if (filter.getCriteria() != null)
                filter.getCriteria().add(ignoreChildBoCriterion);
            else
                filter.setCriteria(Collections.singletonList(ignoreChildBoCriterion));

            // Parents and their children are written into this one list, so its final size can
            // exceed the number of top-level objects the filter matched.
            List<BackupObjectDto> dtoList = new ArrayList<>(100);

            // For each parent the filter yields, its DTO is built and then DTOs for its children,
            // looked up by UUID in the parent's repository; a UUID that resolves to no object is
            // skipped. Any failure inside the callback is rethrown as RuntimeException and so
            // reaches the outer catch.
            gr.iterateMultipleByFilter(BackupObject.class, object -> {
                        BackupObject item = object;
                        try {
                            BackupObjectDto dto = backupDtoConverter.toDto(item);
                            List<BackupObjectDto> childDtos = new ArrayList<>();
                            if (!item.getChildBackupObjectUuidList().isEmpty()) {
                                List<String> childUuids = item.getChildBackupObjectUuidList();
                                for (String childUuid : childUuids) {
                                    BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(childUuid, item.getRepository());
                                    if (childBackupObject != null)
                                        childDtos.add(backupDtoConverter.toDto(childBackupObject));
                                }
                            }
                            // Order is fixed: the parent DTO, then its children in the order of
                            // getChildBackupObjectUuidList. Children are collected before anything
                            // is added, so a failing child lookup leaves no partial entry for this
                            // parent.
                            dtoList.add(dto);
                            dtoList.addAll(childDtos);
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                    },
                    FilterUtils.convertCriteria(BackupObjectFilter.class, filter));

            // This count uses the same IS_CHILD=false criteria, so it covers top-level objects
            // only; children are added to it after the loop.
            Integer count = gr.getInstanceCount(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter));
            String repositoryId = null;

            // The repository id is taken from the first REPOSITORY_ID criterion whose value is
            // numeric; a non-numeric or absent one leaves repositoryId null.
            for (DataFilterCriterion criterion: filter.getCriteria()) {
                if (criterion.getName().equals(BackupObjectFilter.REPOSITORY_ID.toString())
                        && criterion.getValue() != null
                        && StringUtils.isNumeric(criterion.getValue())) {
                    repositoryId = criterion.getValue();
                    break;
                }
            }


            // Example: the filter matches 5 top-level objects in repository 7, two of which have 2
            // and 1 resolvable children, so the count is 5 + 3 = 8. With repositoryId null the
            // child total is taken over parents in every repository.
            count += getTotalChildBoThatHasParent(repositoryId);
            return new ListResponse<>(dtoList, count);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Counts children that resolve to an existing backup object, summed over every backup object
     * with a non-null, non-empty child UUID list, limited to one repository when repositoryId is
     * given. It uses none of the caller's other criteria or paging, so children of parents outside
     * the current page are counted too.
     */
    private int getTotalChildBoThatHasParent(String repositoryId) throws BackupManagementException {
        //get from child with parent
        int totalChildBoThatHasParent = 0;
        final DataFilter filter = DataFilter.createSortedBy(BackupObjectFilter.NAME);
        List<DataFilterCriterion> criterionList = new ArrayList<>();
        if (repositoryId != null) {
            // add criteria of repositoryId
            criterionList.add(new DataFilterCriterion()
                    .setName(BackupObjectFilter.REPOSITORY_ID.toString())
                    .setType(DataFilterCriterion.TYPE.EQ)
                    .setValue(repositoryId));
        }
        // only backup objects that have child backup objects
        criterionList.add(new DataFilterCriterion()
                .setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString())
                .setType(DataFilterCriterion.TYPE.NOT_NULL));

        // Together with the NOT_NULL criterion, this excludes rows whose stored child UUID value
        // is an empty string.
        criterionList.add(new DataFilterCriterion()
                .setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString())
                .setType(DataFilterCriterion.TYPE.NEQ)
                .setValue(""));


        filter.setCriteria(criterionList);
        try {
            List<BackupObject> hasChildBos = gr.getList(BackupObject.class,
                    FilterUtils.convertCriteria(BackupObjectFilter.class, filter))
                    .getList();
            // Each child UUID is resolved in its parent's repository and counted only if found,
            // the same rule getBackupObjects uses to decide which children to list.
            for (BackupObject bo : hasChildBos) {
                for(String childUuid: bo.getChildBackupObjectUuidList()) {
                    BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(childUuid, bo.getRepository());
                    if (childBackupObject != null)
                        totalChildBoThatHasParent++;
                }
            }
            return totalChildBoThatHasParent;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public BackupObjectDto getBackupObject(Long id) throws BackupManagementException {
        try {
            BackupObject backupObject = getBoById(id);
            // A single object is converted without its children; only getBackupObjects lists
            // children after their parent.
            return backupDtoConverter.toDto(backupObject);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        // Validation and getRepo run before the try, so getRepo's own BackupManagementException
        // reaches the caller without a second wrap.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");

        BackupRepository br = getRepo(id);

        try {
            OperationCheckResponse response = null;
            // REMOVE asks backupService.canRemove and MAINTENANCE asks canStartMaintenance; the
            // check result is reduced to its blocking items and owning job for the DTO.
            switch (operation) {
                case REMOVE: {
                    response = backupService.canRemove(br);
                    break;
                }
                case MAINTENANCE: {
                    response = backupService.canStartMaintenance(br);
                    break;
                }
            }
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void remove(Long id, Boolean destroy) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(destroy, "common.error.empty.value", "destroy");

        BackupRepository br = getRepo(id);

        // A repository flagged preventModification is refused here, before canRemove is consulted.
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }

        try {
            OperationCheckResponse response = backupService.canRemove(br);
            // Removal proceeds only when canRemove reports isCanProceed; otherwise a generic
            // localized failure is thrown, without the blocking items that canStart would report.
            if (!response.isCanProceed()) {
                throw new BackupManagementException(Lang.get("services.backup.repo.remove.failed"));
            }

            // The destroy flag, required non-null above, is passed through unchanged, and the
            // request is flagged async before it goes to backupService.remove.
            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                    .setBackupRepository(br)
                    .setDestroy(destroy);
            request.setAsync(true);

            backupService.remove(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void detach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        try {
            // The detach is recorded with reason USER and initiator USER, which separates it from
            // detaches raised by other initiators.
            DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                    .setDetachReason(StateInfo.DETACH_REASON.USER)
                    .setBr(br)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER)
                    ;

            backupService.detach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canAttach(authentication, #id)")
    public void attach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        try {
            // Unlike the attaches that follow open, create and update, this one sets no preferred
            // error target.
            AttachBackupRepositoryRequest request = new AttachBackupRepositoryRequest()
                    .setBr(br);
            request.setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Licensed(property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE, value = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canStartMaintenance(authentication, #requestDto)")
    public void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException {
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", "requestDto");
        ValidationUtils.assertValidId(requestDto.getId(), "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(requestDto.getSelfHealing(), "common.error.empty.value", "selfHealing");
        ValidationUtils.assertNotNull(requestDto.getSpaceReclaim(), "common.error.empty.value", "spaceReclaim");
        ValidationUtils.assertNotNull(requestDto.getVerifyBackups(), "common.error.empty.value", "verifyBackups");
        ValidationUtils.assertOneTrue(new Boolean[]{requestDto.getSelfHealing(), requestDto.getSpaceReclaim(), requestDto.getVerifyBackups()}, "common.error.not.true", "selfHealing, spaceReclaim, verifyBackups");
        // Besides the @Licensed check on starting maintenance, the verify-backups licence property
        // is checked against the requested verifyBackups value, with the message naming
        // requestDto.verify.
        licensingService.assertCanDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, requestDto.getVerifyBackups(), "requestDto.verify");

        BackupRepository br = getRepo(requestDto.getId());
        try {
            // interruptSpaceReclaim is not validated above and goes onto the request as the DTO
            // holds it.
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(requestDto.getSelfHealing())
                    .setSpaceReclaim(requestDto.getSpaceReclaim())
                    .setVerifyBackups(requestDto.getVerifyBackups())
                    .setInterruptSpaceReclaim(requestDto.getInterruptSpaceReclaim())

                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);

            backupService.startMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void stopMaintenance(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        try {
            // The stop request carries a localized reason from Lang, and authorisation for
            // stopping reuses the canDetach check.
            StopMaintenanceRequest request = (StopMaintenanceRequest) new StopMaintenanceRequest(br)
                    .setReason(Lang.get("services.backup.maintenance.stop.reason.by.user"))
                    .setAsync(true);

            backupService.stopMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);

        try {
            // As in canStart, only the blocking items and owning job of the service check are
            // carried into the DTO.
            OperationCheckResponse response = backupService.canStartBackupObjectVerification(bo);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, value = true)
    public void startBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);

        try {
            StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest(bo);
            request.setAsync(true);
            backupService.startBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void stopBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);

        try {
            StopBackupObjectVerificationRequest request = new StopBackupObjectVerificationRequest(bo);
            request.setAsync(true);
            backupService.stopBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public Long open(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            OpenBackupRepositoryRequest request = new OpenBackupRepositoryRequest();
            // The storage type is set before fillData; for types other than SAAS, LOCAL and
            // AMAZON_EBS it becomes FOREVER_INCREMENTAL whatever the DTO asks for.
            request.setDataStorageType(getDataStorageTypeForAddExisting(instance));
            fillData(instance, request);

            // The opened repository is attached right after, asynchronously, with errors
            // preferring ALERT; the id returned is the opened repository's.
            BackupRepository br = backupService.open(request);

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                    .setBr(br);
            attachRequest.setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

            backupService.attach(attachRequest);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long create(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            // Both flags read the DTO before it is changed below, so a SAAS DTO that asked for
            // INCREMENTAL_WITH_FULL_BACKUPS still gets deduplication and the consolidation
            // schedule turned off before its storage type is replaced by SAAS_REPOSITORY.
            boolean isIncrementalWithFullBackups = BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());
            boolean isSaasRepo = instance.getType() == BackupRepositoryDto.TYPE.SAAS;

            if (isIncrementalWithFullBackups) {
                instance.setDeduplication(false)
                        .setUseConsolidationSchedule(false);
            }
            if (isSaasRepo) {
                instance.setDataStorageType(BackupRepositoryDto.DATA_STORAGE_TYPE.SAAS_REPOSITORY);
            }
            // Deduplication and encryption are read with Boolean.TRUE.equals, so a null becomes
            // false; update passes the raw values instead. Compression gets FAST as an extra
            // convertTo argument here, which update does not pass.
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression(), Storage.COMPRESSION.FAST))
                    .setDeduplication(Boolean.TRUE.equals(instance.getDeduplication()))
                    .setEncryption(Boolean.TRUE.equals(instance.getEncryption()))
            ;

            // fillData adds path, credentials, names and maintenance schedules after the
            // storage-specific fields; it takes an OpenBackupRepositoryRequest, so
            // CreateBackupRepositoryRequest is a subtype of it.
            fillData(instance, request);

            BackupRepository br = backupService.create(request);

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                    .setBr(br);
            attachRequest.setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

            // A failure thrown by this attach is wrapped like any other, even though
            // backupService.create has already returned the repository.
            backupService.attach(attachRequest);
            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long update(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            // getRepo rejects an unknown id; the preventModification check throws
            // BackupServiceException, which the catch below wraps.
            BackupRepository br = getRepo(instance.getId());

            boolean preventModification = br.getPreventModification();
            if (preventModification) {
                throw new BackupServiceException(Lang.get("common.prevent.modification"));
            }

            UpdateBackupRepositoryRequest request = new UpdateBackupRepositoryRequest()
                    .setId(instance.getId());

            boolean isIncrementalWithFullBackups = BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());

            // The forced reset of deduplication, self-heal, self-heal schedule and consolidation
            // schedule applies only while the repository's creation is still pending; for an
            // existing repository the DTO values go through unchanged.
            if (isIncrementalWithFullBackups && br.getStateInfo().getChangeStatus().createIsPending()) {
                instance.setDeduplication(false)
                        .setSelfHeal(false)
                        .setUseSelfHealSchedule(false)
                        .setUseConsolidationSchedule(false);
            }

            // Unlike create, no compression fallback is given and null deduplication or encryption
            // values are handed to the request as they are.
            request.setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression()))
                    .setDeduplication(instance.getDeduplication())
                    .setEncryption(instance.getEncryption())
            ;

            fillData(instance, request);

            // br is replaced by the updated repository, and the attach decision below reads the
            // state of that returned object, not of the one loaded before.
            br = backupService.update(request);

            StateInfo stateInfo = br.getStateInfo();
            boolean isCreate = stateInfo.getChangeStatus().createIsPending();
            boolean isImport = stateInfo.getChangeStatus().importIsPending();
            // Example: an attached repository whose change status has changes gets a new attach; a
            // detached, accessible one with changes does not, and neither does one with no changes
            // and no pending create or import.
            boolean hasChangesAndAttached = stateInfo.getChangeStatus().hasChanges()
                    && stateInfo.getAttached();
            boolean hasChangesAndInaccessible = stateInfo.getChangeStatus().hasChanges()
                    && stateInfo.getState().isInaccessible();

            // schedule an attach for new or imported repositories and for changes on attached or inaccessible ones
            if (isCreate || isImport
                    || hasChangesAndInaccessible
                    || hasChangesAndAttached) {
                // This attach, unlike those after create and open, also records USER as initiator.
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                        .setBr(br);
                attachRequest.setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                backupService.attach(attachRequest);
            }

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepair(authentication, #request)")
    public void repair(RepairRepositoryRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");

        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            // A null backupObjectId selects a repository-wide repair; any other id must resolve to
            // an existing backup object or the call fails.
            BackupObject bo = request.getBackupObjectId() == null ? null : getBoById(request.getBackupObjectId());

            boolean useRepositoryTarget = bo == null;
            // The two overwrite flags only reach repository repair; object repair uses just the
            // delete and verify flags.
            boolean isOverwriteRepositoryMetadata = request.isOverwriteRepositoryMetadata();
            boolean isOverwriteRecoveredBackupObject = request.isOverwriteRecoveredBackupObject();
            boolean isDeleteNonRecoverableObject = request.isDeleteNonRecoverableObject();
            boolean isVerifyBackupObject = request.isVerifyBackupObject();

            // only allowed on immutable backups
            if (!br.isImmutableObjectLockSupported()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.repair.not.supported",br.getNameDesired()));
            }

            if (useRepositoryTarget) {
                // backup repository for metadata repair
                repairRepository(br, isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObject, isVerifyBackupObject);
            } else {
                // backup object for metadata repair
                repairBackupObject(br, bo, isDeleteNonRecoverableObject, isVerifyBackupObject);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }


    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void rollback(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        // Rollback is refused for preventModification repositories before backupService.rollback
        // is called.
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }

        try {
            backupService.rollback(br);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public void refresh(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);

        try {
            // The request asks for FULL discovery with REFRESH as its fallback type, the same pair
            // refreshAll uses for all repositories; skipOnLockFail is set on this
            // single-repository path.
            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
                    .setBr(br)
                    .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                    .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            discoveryRequest.setAsync(true)
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.discover(discoveryRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public void refreshAll() throws BackupManagementException {
        try {
            // buildAsyncIgnoreLocks supplies the async and lock settings, so unlike refresh no
            // setAsync or setSkipOnLockFail call follows.
            DiscoverAllBackupRepositoryRequest request =
                    DiscoverAllBackupRepositoryRequest.buildAsyncIgnoreLocks()
                            .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                            .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discoverAll(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemoveBackupObject(Long id) throws BackupManagementException {
        // Only null is rejected here rather than the valid-id check used elsewhere; getBoById's
        // not-null assertion then rejects a lookup that yields nothing.
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);

        try {
            OperationCheckResponse response = backupService.canRemove(bo);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Holding any one of the three listed permissions grants access. Removal is recorded as
     * MANUALLY and always with destroy set to true.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES", "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", "PERMISSION_JOB_BACKUP__FULL_ACCESS"})
    public void removeBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);

        try {
            RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                    .setBo(bo)
                    .setDestroy(true);
            request.setAsync(true);
            backupService.removeBackupObject(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES", "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", "PERMISSION_JOB_BACKUP__FULL_ACCESS"})
    public void removeBackupObjects(Long[] idList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            List<BackupObject> list = new ArrayList<>(idList.length);
            // Every id is resolved before the request is built, so one unknown id aborts the whole
            // call and nothing reaches removeBulkBackupObjects.
            for (Long id : idList) {
                list.add(getBoById(id));
            }
            RemoveBulkBackupObjectsRequest serviceRequest = new RemoveBulkBackupObjectsRequest(list);
            serviceRequest.setAsync(true);
            backupService.removeBulkBackupObjects(serviceRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        // spId gets the valid-id check while id only gets a null check; the savepoint must exist
        // because getSpById is called with checkExisting true.
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);

        try {
            OperationCheckResponse response = backupService.canRemove(bo, sp);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);

        try {
            // A parent with child objects removes its savepoint together with each child's
            // savepoint carrying the same UUID, in one bulk request; an object without children
            // takes the single-object path below.
            if (bo.getChildBackupObjectUuidList().size() > 0) {
                // this backup object has child backup objects
                Map<BackupObject, List<Savepoint>> map = new HashMap<>();

                // The repository is passed through gr.reattach before its UUID is read for the
                // child lookups.
                BackupRepository br = gr.reattach(bo.getRepository());
                for (String uuid : bo.getChildBackupObjectUuidList()) {
                    // Each child adds at most one savepoint, the first whose UUID equals the
                    // parent savepoint's; children not found or holding no match are left out.
                    // Example: children A and B where only A holds that UUID give a map of A and
                    // the parent, one savepoint each.
                    BackupObject childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                    // remove the child's savepoint with the same uuid
                    if (childBo != null) {
                        List<Savepoint> spList = backupObjectService.getSavepoints(childBo);
                        for (Savepoint childSp : spList) {
                            if (childSp.getUuid().equals(sp.getUuid())) {
                                map.put(childBo, CollectionUtils.arl(childSp));
                                break;
                            }
                        }
                    }
                }
                // fill in map with current as well
                map.put(bo, CollectionUtils.arl(sp));

                // The bulk request takes the map keyed by backup object with false as its second
                // argument, the same form removeBackupObjectSavepoints uses.
                RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);
                backupService.removeBulkBackupObjectSavepoints(serviceRequest);
            } else {
                //  there's no child backup objects
                RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                        .setBo(bo)
                        .setSpList(CollectionUtils.arl(sp));
                // The single-object path records the removal as MANUALLY with a one-element
                // savepoint list.
                backupService.removeBackupObjectSavepoints(request);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }


    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException {
        try {
            // The request DTO is not null-checked; the protected policy is mapped to the domain
            // enum while id, expiry flag and description pass through as given.
            backupService.updateSavepointInfo(
                    new UpdateSavepointInfoRequest()
                            .setSavepointId(request.getSavePointId())
                            .setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, request.getProtectedPolicy()))
                            .setExpired(request.getExpired())
                            .setDescription(request.getDescription())
            );
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSavepoints(), "common.error.empty.value", "request.savepoints");

        try {
            Map<String, List<String>> sourceMap = request.getSavepoints();

            Map<BackupObject, List<Savepoint>> map = new HashMap<>(sourceMap.size());
            for (String boVid : sourceMap.keySet()) {
                // Keys are vids whose getTwo part is used as the object id. The backup object is
                // resolved before its list is checked, so a key naming no object fails the whole
                // call even when its savepoint list is empty.
                BackupObject bo = getBoById(InventoryTypeService.fromVid(boVid).getTwo());
                List<String> sourceList = sourceMap.get(boVid);
                if (sourceList == null || sourceList.isEmpty())
                    continue;
                ArrayList<Savepoint> list = new ArrayList<>(sourceList.size());
                for (String spVid : sourceList) {
                    // Savepoints are fetched with checkExisting false, so a vid naming no
                    // savepoint is dropped without failing the call.
                    Savepoint sp = getSpById(InventoryTypeService.fromVid(spVid).getTwo(), false);
                    if (sp == null)
                        continue;
                    list.add(sp);
                }
                // An object whose savepoints all resolved to nothing gets no map entry.
                if (!list.isEmpty())
                    map.put(bo, list);
            }
            // Example: {bo1: [sp1, unknown], bo2: []} yields a map holding only bo1 with [sp1]; if
            // every list ends up empty, the method returns without calling the service.
            if (map.isEmpty())
                return;

            RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);

            backupService.removeBulkBackupObjectSavepoints(serviceRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        // olderThanDays is required only for NO_JOB_BACKUPS_OLDER_THAN; for other options it may
        // be null and is passed on as is.
        if (request.getRemoveOption() == CollectBackupObjectRemoveListRequestDto.REMOVE_OPTION.NO_JOB_BACKUPS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");

        BackupRepository br = getRepo(request.getBackupRepositoryId());

        try {
            CollectBackupObjectRemoveListRequest serviceRequest = new CollectBackupObjectRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectBackupObjectRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());

            CollectBackupObjectRemoveListResponse serviceResponse = backupService.collectBackupObjectRemoveList(serviceRequest);

            // Each object becomes one item holding its own vid, the repository's vid, its name and
            // its update time.
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<>(serviceResponse.getBackups().size());

            for (BackupObject bo : serviceResponse.getBackups()) {
                CollectRemoveListResponseDto.ItemInfo dto = new CollectRemoveListResponseDto.ItemInfo(
                        InventoryTypeService.toVid(bo),
                        InventoryTypeService.toVid(br),
                        bo.getName(),
                        bo.getUpdated()
                );
                items.add(dto);
            }

            // The count sent with the items is fixed at 0 here; the savepoint variant fills it
            // with the uncorrupted savepoint count.
            return new CollectRemoveListResponseDto(items, 0);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        if (request.getRemoveOption() == CollectSavepointRemoveListRequestDto.REMOVE_OPTION.SAVEPOINTS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");

        BackupRepository br = getRepo(request.getBackupRepositoryId());

        try {
            CollectSavepointRemoveListRequest serviceRequest = new CollectSavepointRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectSavepointRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());

            CollectSavepointRemoveListResponse serviceResponse = backupService.collectSavepointRemoveList(serviceRequest);

            Set<BackupObject> boList = serviceResponse.getSavepoints().keySet();

            // Ten items per object is only a presize; the list grows past it as needed.
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<>(boList.size() * 10);

            // Items are flattened per backup object: each savepoint becomes an item with its own
            // vid, its object's vid and name, and its creation time as the date.
            for (BackupObject bo : boList) {
                List<Savepoint> spList = serviceResponse.getSavepoints().get(bo);
                for (Savepoint sp : spList) {
                    CollectRemoveListResponseDto.ItemInfo dto = new CollectRemoveListResponseDto.ItemInfo(
                            InventoryTypeService.toVid(sp),
                            InventoryTypeService.toVid(bo),
                            bo.getName(),
                            sp.getCreated()
                    );
                    items.add(dto);
                }
            }

            return new CollectRemoveListResponseDto(items, serviceResponse.getUncorruptedSavepointCount());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "repositoryId");
        ValidationUtils.assertNotNull(request.getCalendarEventType(), "common.error.empty.value", "maintenanceType");

        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            // The calendar event type is mapped first, so an unsupported type fails before any
            // execution is looked up.
            MaintenanceExecution.TYPE maintenanceType = getRepoMaintenanceType(request.getCalendarEventType());
            MaintenanceExecution execution = getRepoMaintenanceExecution(br, maintenanceType);

            // The converter gets the repository, the execution found for that maintenance type and
            // the original calendar event type.
            return backupDtoConverter.toRepoMaintenanceInfoDto(br, execution, request.getCalendarEventType());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepairSpaceReclaim(authentication, #request)")
    public void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");

        try {
            BackupRepository br = getRepo(request.getRepositoryId());

            // The three checks run in order: space reclaim must have been interrupted, the
            // repository must be attached, and it must be accessible; the first failing check
            // decides the localized message.
            if (!br.getStateInfo().getMaintenanceInterrupted()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.no.shift", br.getNameDesired()));
            }

            if (!br.getStateInfo().getAttached()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.detached", br.getNameDesired()));
            }

            if (!br.isAccessible()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.inaccessible", br.getNameDesired()));
            }

            // Verification after a successful repair is always requested from this path; this
            // method reads no such choice from the request.
            boolean isVerifyBackupObject = true;

            repairSpaceReclaim(br, isVerifyBackupObject);

        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Listing savepoints needs PERMISSION_LIST_JOB_SAVEPOINTS rather than a repository permission;
     * without a filter the list is sorted by date.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    public ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException {
        try {
            com.company.product.ui.api.filter.DataFilter filter = request != null && request.getFilter() != null ?
                    request.getFilter()
                    : com.company.product.ui.api.filter.DataFilter.createSortedBy(SavepointFilter.DATE);

            ListResult spList = gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, filter));

            // The filter's sort direction is handed on because the pairing of each savepoint with
            // a neighbour in toSavepointDto depends on it.
            return new ListResponse<>(toSavepointDto(spList.getList(), filter.getSortAsc()), spList.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Builds one DTO per savepoint, in list order. Corruption state is collected once for every
     * savepoint sharing the first entry's backupObjectSavepointId, and each DTO is completed by
     * setOtherSavepointInfo with a neighbouring savepoint. A null or empty list returns an empty
     * list without any lookups.
     */
    private List<SavepointDto> toSavepointDto(List<Savepoint> savepoints, Boolean sortAsc) throws SavepointServiceException {
        if (savepoints == null || savepoints.isEmpty())
            return Collections.emptyList();

        // The first savepoint's backupObjectSavepointId is the only key used, so the whole page is
        // matched against that one group's corruption state.
        List<Savepoint> allSavePoints = gr.getMultipleByAttribute(
                Savepoint.class,
                null,
                "backupObjectSavepointId", savepoints.get(0).getBackupObjectSavepointId());

        CollectFullSavepointsCorruptionStateResponse stateInfo = savepointService.collectFullSavepointsCorruptionState(allSavePoints);
        Savepoint previousSavepoint = null;
        List<SavepointDto> resultList = new ArrayList<>();

        // The newest savepoint is the last entry when the list has more than one and the first was
        // created before the last, otherwise the first entry. Example: [t1, t2, t3] gives t3, [t3,
        // t2, t1] also gives t3, and a single entry is its own newest.
        Savepoint newestSavepoint = savepoints.size() > 1
                && savepoints.get(0).getCreated().isBefore(savepoints.get(savepoints.size() - 1).getCreated())
                ? savepoints.get(savepoints.size() - 1) : savepoints.get(0);

        for (int i = 0; i < savepoints.size(); i++) {
            // now is read again for each savepoint, so addedRelative is measured against the
            // moment that entry is built.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Savepoint sp = savepoints.get(i);
            Long boId = sp.getBackupObjectSavepointId();

            // For a list ordered by date as sortAsc says, the neighbour chosen is the one on the
            // newer side, and the newest entry gets getPreviousSavepoint for the newest creation
            // time. Example: ascending [t1, t2, t3] pairs t1 with t2, t2 with t3, t3 with the
            // service result; descending [t3, t2, t1] pairs t3 with the service result, t2 with
            // t3, t1 with t2.
            if (sortAsc) {
                if (i + 1 < savepoints.size())
                    previousSavepoint = savepoints.get(i + 1);
                else
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, newestSavepoint.getCreated());
            } else {
                if (i == 0)
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, newestSavepoint.getCreated());
                else
                    previousSavepoint = savepoints.get(i - 1);
            }

            // Lock status is fetched per savepoint and reported both as shared and exclusive flags
            // and as lock reasons derived from the same status.
            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

            SavepointDto dto = new SavepointDto();

            // Creation and check times are rendered with String.valueOf, so a null checked time
            // becomes the text null; latest starts false on each DTO built here.
            dto.setId(sp.getId())
                    .setUuid(sp.getUuid())
                    .setAdded(String.valueOf(sp.getCreated()))
                    .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
                    .setChecked(String.valueOf(sp.getChecked()))
                    .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                    .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                    .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                    .setExpired(sp.getExpirationDate())
                    .setUseJobRetention(sp.getUseJobRetention())
                    .setDescription(sp.getDescription())
                    .setConsumed(sp.getConsumed())
                    .setOriginalId(sp.getOriginalId())
                    .setScheduleName(sp.getScheduleName())
                    .setStatistics(sp.getStatistics())
                    .setLatest(false)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(lockReasons)
            ;

            // The converter receives the group's corruption state and the neighbour chosen above
            // to fill the remaining fields.
            backupDtoConverter.setOtherSavepointInfo(boId, sp, dto, stateInfo, previousSavepoint);

            resultList.add(dto);
        }

        return resultList;
    }

    /**
     * A null id skips the lookup and fails the same not-null assertion as an unknown id; every
     * failure, that assertion included, comes out as BackupManagementException.
     */
    private BackupRepository getRepo(Long id) throws BackupManagementException {
        try {
            BackupRepository br = id != null ? gr.get(BackupRepository.class, id) : null;
            ValidationUtils.assertNotNull(br, "common.no.item");
            return br;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    private MaintenanceExecution getRepoMaintenanceExecution(BackupRepository br, MaintenanceExecution.TYPE maintenanceType) throws BackupManagementException {
        try {
            return repositoryMaintenanceExecutionService.getRecentExecution(br, maintenanceType);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Only the three repository maintenance calendar types map to an execution type; any other
     * type throws FeatureNotSupportedException.
     */
    private MaintenanceExecution.TYPE getRepoMaintenanceType(CalendarEventDto.TYPE calendarEventType) {
        switch (calendarEventType) {
            case BR_SELF_HEAL:
                return MaintenanceExecution.TYPE.SELF_HEAL;
            case BR_SPACE_RECLAIM:
                return MaintenanceExecution.TYPE.SPACE_RECLAIM;
            case BR_BACKUP_VERIFICATION:
                return MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
            default:
                throw new FeatureNotSupportedException("Unsupported repository maintenance execution type");
        }
    }

    private BackupObject getBoById(Long id) throws BackupManagementException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * With checkExisting false a savepoint that is not found comes back as null for the caller to
     * skip; with true it fails the not-null assertion.
     */
    private Savepoint getSpById(Long spId, boolean checkExisting) throws BackupManagementException {
        try {
            Savepoint sp = gr.get(Savepoint.class, spId);
            if (checkExisting) ValidationUtils.assertNotNull(sp, "common.no.item");
            return sp;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * All DTOs share one timestamp taken before the loop, so every repository in the list is
     * rendered against the same moment.
     */
    private List<BackupRepositoryDto> toDtoBackupRepositories(List<BackupRepository> list) throws BackupObjectServiceException {
        if (list == null || list.isEmpty())
            return Collections.emptyList();

        List<BackupRepositoryDto> dtoList = new ArrayList<>(list.size());

        DateTime now = DatetimeUtils.getCurrentDatetime();

        for (BackupRepository backupRepository : list) {
            dtoList.add(backupDtoConverter.toDto(backupRepository, now));
        }
        return dtoList;
    }

    /**
     * Copies the DTO into the request, deriving path and credentials per repository type. Plain
     * credentials survive only for isCifsShare and isHpe, mount options only for CIFS and NFS
     * shares, and the encryption password only for LOCAL and AMAZON_EBS when non-empty; cloud
     * types then replace username, password and path with values read from their discovery items.
     * Create and update requests pass through here too.
     */
    private void fillData(BackupRepositoryDto dto, OpenBackupRepositoryRequest request) {
        // isHpe requires the deduplication-appliance type and isIPAddress requires isHpe, so each
        // derived flag is false for every other type, and at most one type branch below can apply.
        boolean isCifsShare = dto.getType() == BackupRepositoryDto.TYPE.SHARE,
                isNfsShare = dto.getType() == BackupRepositoryDto.TYPE.NFS_SHARE,
                isAmazonEBS = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS,
                isDeduplicationAppliance = dto.getType() == BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE,
                isHpe = isDeduplicationAppliance
                        && dto.getDeviceType() == BackupRepositoryDto.DEVICE_TYPE.HPE,
                isIPAddress = isHpe
                        && dto.getConnectionType() == BackupRepositoryDto.CONNECTION_TYPE.IP,
                isAmazonS3 = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_S3,
                isWasabi = dto.getType() == BackupRepositoryDto.TYPE.WASABI,
                isAzureBlob = dto.getType() == BackupRepositoryDto.TYPE.AZURE_BLOB,
                isBackblaze = dto.getType() == BackupRepositoryDto.TYPE.BACKBLAZE,
                isS3Compatible = dto.getType() == BackupRepositoryDto.TYPE.S3_COMPATIBLE;


        // Example: an NFS_SHARE DTO keeps its advanced mount options but sends null username and
        // password; a LOCAL DTO with an empty encryption password sends null for it.
        String username = (isCifsShare || isHpe) ? dto.getUsername() : null,
                password = (isCifsShare || isHpe) ? dto.getPassword() : null,
                advancedMountOptions = (isCifsShare || isNfsShare) ? dto.getAdvancedMountOptions() : null,
                encryptionPassword = (dto.getType() == BackupRepositoryDto.TYPE.LOCAL || dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS)
                        && !StringUtils.isEmpty(dto.getEncryptionPassword())
                        ? dto.getEncryptionPassword()
                        : null,
                path = dto.getPath();

        // On AMAZON_EBS the DTO path is ignored and one of two fixed paths is chosen by whether an
        // encryption password survived the filtering above.
        if (isAmazonEBS) {
            if (!StringUtils.isEmpty(encryptionPassword)) {// encrypted volumes are reached through the device mapper
                path = "/dev/mapper/repo-repoVol";
            } else {
                path = "/repo";
            }
        } else if (isAmazonS3) {
            // The bucket id is required; the bucket's region leads to its discovery item, whose
            // trimmed access key and secret become username and password, and the path is the
            // region endpoint followed by the bucket name.
            ValidationUtils.assertNotNull(dto.getBucketId(), "common.error.empty.value", "bucketId");

            Bucket bucket = gr.get(Bucket.class, dto.getBucketId());
            Region region = bucket.getRegion();
            AwsDiscoveryItem di = gr.reattach(region.getDiscoveryItem());

            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = AwsUtils.createEndpointAddress(region.getUuid(), di.getType(), true) + bucket.getName();
        } else if (isWasabi) {
            // Same pattern as the S3 branch, using the Wasabi bucket, its region and that region's
            // discovery item.
            ValidationUtils.assertNotNull(dto.getWasabiBucketId(), "common.error.empty.value", "wasabiBucketId");

            WasabiBucket wasabiBucket = gr.get(WasabiBucket.class, dto.getWasabiBucketId());
            WasabiRegion wasabiRegion = wasabiBucket.getRegion();
            WasabiDiscoveryItem di = gr.reattach(wasabiRegion.getDiscoveryItem());

            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = WasabiUtils.createEndpointAddress(wasabiRegion.getUuid(), di.getType(), true) + wasabiBucket.getName();
        } else if (isAzureBlob) {
            // Credentials come from the account's client id and secret, while the path and the
            // container id on the request come from the container named by azureBlobContainerId.
            ValidationUtils.assertNotNull(dto.getAzureAccountId(), "common.error.empty.value", "azureAccountId");

            AzureDiscoveryItem di = gr.get(AzureDiscoveryItem.class, dto.getAzureAccountId());
            username = di.getClientId().trim();
            password = di.getClientSecret().trim();

            AzureBlobContainer azureBlobContainer = gr.get(AzureBlobContainer.class, dto.getAzureBlobContainerId());
            gr.reattach(azureBlobContainer.getDiscoveryItem()).getTenantId();
            path = AzureBlobUtils.createEndpointAddress(azureBlobContainer.getUrl());
            request.setAzureBlobContainerId(azureBlobContainer.getId());
        } else if (isBackblaze) {
            // The account id is checked but the bucket is loaded by backblazeBucketId; the account
            // id written to the request is that of the bucket's discovery item, and the endpoint
            // is built from its region and the bucket name.
            ValidationUtils.assertNotNull(dto.getBackblazeAccountId(), "common.error.empty.value", "backblazeAccountId");

            BackblazeBucket backblazeBucket = gr.get(BackblazeBucket.class, dto.getBackblazeBucketId());
            BackblazeDiscoveryItem di = gr.reattach(backblazeBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = BackblazeUtils.createEndpointAddress(di.getRegion(), backblazeBucket.getName(), true);

            request.setBackblazeAccountId(di.getId());
            request.setBackblazeBucketId(backblazeBucket.getId());
        } else if (isS3Compatible) {
            ValidationUtils.assertNotNull(dto.getS3CompatibleAccountId(), "common.error.empty.value", "s3CompatibleAccountId");

            // The path combines the bucket region's UUID, the discovery item's endpoint and the
            // bucket name; both the discovery item id and the bucket id go onto the request.
            S3CompatibleBucket s3CompatibleBucket = gr.get(S3CompatibleBucket.class, dto.getS3CompatibleBucketId());
            S3CompatibleDiscoveryItem di = gr.reattach(s3CompatibleBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = S3CompatibleUtils.createEndpointAddress(s3CompatibleBucket.getRegion().getUuid(), di.getEndpoint(), s3CompatibleBucket.getName());

            request.setS3CompatibleAccountId(di.getId());
            request.setS3CompatibleBucketId(s3CompatibleBucket.getId());
        } else if (isHpe) {
            // The isHpe branch requires catalystStoreName and, by connection type, a server name
            // or cofcIdentifier that prefixes it. Example: IP connection with server srv1 and
            // store store1 gives the path srv1/store1.
            ValidationUtils.assertNotNull(dto.getDeviceType(), "common.error.empty.value", "deviceType");
            ValidationUtils.assertNotNull(dto.getCatalystStoreName(), "common.error.empty.value", "catalystStoreName");

            if (isIPAddress) {
                ValidationUtils.assertNotNull(dto.getServerName(), "common.error.empty.value", "serverName");
                path = dto.getServerName() + "/" + dto.getCatalystStoreName();
            } else {
                ValidationUtils.assertNotNull(dto.getCofcIdentifier(), "common.error.empty.value", "cofcIdentifier");
                path = dto.getCofcIdentifier() + "/" + dto.getCatalystStoreName();
            }
        }

        // preventModification is always written as false, whatever the DTO holds; update throws
        // for repositories that have the flag set before fillData runs. The remaining
        // type-specific ids and options are copied for every type.
        request.setTransporterId(dto.getTransporterId())
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setPreventModification(false)
                .setType(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()))
                .setPath(path)
                .setDeviceType(DtoHelperService.convertTo(BackupRepository.DEVICE_TYPE.class, dto.getDeviceType()))
                .setConnectionType(DtoHelperService.convertTo(BackupRepository.CONNECTION_TYPE.class, dto.getConnectionType()))
                .setCatalystStoreName(dto.getCatalystStoreName())
                .setServerName(dto.getServerName())
                .setCofcIdentifier(dto.getCofcIdentifier())
                .setUsername(username)
                .setPassword(password)
                .setAdvancedMountOptions(advancedMountOptions)
                .setVolumeType(dto.getVolumeType())
                .setStorageSize(dto.getStorageSize())
                .setChunkSize(dto.getChunkSize())
                .setAutoSize(dto.getAutoSize())
                .setEncryptionPassword(encryptionPassword)
                .setAwsAccountId(dto.getAwsAccountId())
                .setRegionId(dto.getRegionId())
                .setBucketId(dto.getBucketId())
                .setWasabiAccountId(dto.getWasabiAccountId())
                .setWasabiRegionId(dto.getWasabiRegionId())
                .setWasabiBucketId(dto.getWasabiBucketId())
                .setEnforceExplicitFileSystemSync(dto.isEnforceExplicitFileSystemSync())
                .setRunUnderElevatedPrivileges(dto.isRunUnderElevatedPrivileges())

                .setMaintenanceInfo(new MaintenanceInfo()
                        .setSelfHeal(dto.isSelfHeal())
                        .setUseSelfHealSchedule(dto.isUseSelfHealSchedule())
                        .setSelfHealSchedule(DtoHelperService.create(dto.getSelfHealSchedule()))
                        .setSelfHealOverrideJobs(dto.isSelfHealOverrideJobs())
                        .setUseVerificationSchedule(dto.isUseVerificationSchedule())
                        .setVerificationSchedule(DtoHelperService.create(dto.getVerificationSchedule()))
                        .setVerificationOverrideJobs(dto.isVerificationOverrideJobs())
                        .setUseConsolidationSchedule(dto.isUseConsolidationSchedule())
                        .setConsolidationSchedule(DtoHelperService.create(dto.getConsolidationSchedule()))
                        .setConsolidationOverrideJobs(dto.isConsolidationOverrideJobs())
                        .setUseDetachSchedule(dto.isUseDetachSchedule())
                        .setDetachSchedule(DtoHelperService.create(dto.getDetachSchedule()))
                        .setAttachSchedule(DtoHelperService.create(dto.getAttachSchedule()))
                        .setDeleteAndRecreateOnAttach(dto.isDeleteAndRecreateOnAttach()));
    }


    /**
     * Starts an async repository repair whose errors prefer ALARM; on success the callback hands
     * the repository and verify flag to handleRepairRepositorySuccess, and on failure it stops.
     */
    private void repairRepository(BackupRepository br,
                                  boolean isOverwriteRepositoryMetadata,
                                  boolean isOverwriteRecoveredBackupObject,
                                  boolean isDeleteNonRecoverableObjects,
                                  boolean isVerifyBackupObject) throws BackupServiceException {

        RepairBackupRepositoryRequest repairRequest = new RepairBackupRepositoryRequest(br, isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);

        // verify only if root repair is successful.
        repairRequest.setCallback((success, throwable) -> {
            if (!success) {
                return; // nothing to do no more verification

            }
            backupService.handleRepairRepositorySuccess(br, isVerifyBackupObject);
        });
        backupService.repairRepository(repairRequest);
    }

    /**
     * On a successful object repair, the callback starts verification of that object when asked,
     * otherwise an async self-healing-only maintenance run on its repository; an Exception raised
     * while starting either is caught inside the callback and dropped.
     */
    private void repairBackupObject(BackupRepository br, BackupObject bo, boolean isDeleteNonRecoverableObjects, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairBackupObjectRequest repairRequest = new RepairBackupObjectRequest(bo, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);

        //  verify or start maintenance only if root repair is successful.
        repairRequest.setCallback((success, throwable) -> {
            if (!success) {
                return; // nothing to do no more verification

            }
            try {
                if (isVerifyBackupObject) {
                    StartBackupObjectVerificationRequest verificationRequest = new StartBackupObjectVerificationRequest(bo);
                    verificationRequest.setAsync(true);
                    backupService.startBackupObjectVerification(verificationRequest);
                } else {
                    StartMaintenanceRequest maintenanceRequest = ((StartMaintenanceRequest)new StartMaintenanceRequest()
                            .setBr(br)
                            .setSelfHealing(true)
                            .setSpaceReclaim(false)
                            .setVerifyBackups(false)
                            .setInterruptSpaceReclaim(false)
                            .setInitiator(AbstractRequest.INITIATOR.USER) );
                    maintenanceRequest.setAsync(true);
                    backupService.startMaintenance(maintenanceRequest);
                }
            } catch (Exception ignore) {
            }
        });
        backupService.repairBackupObject(repairRequest);
    }

    /**
     * Only SAAS, LOCAL and AMAZON_EBS keep the DTO's storage type when an existing repository is
     * opened. Example: an AMAZON_S3 DTO asking for INCREMENTAL_WITH_FULL_BACKUPS is still opened
     * as FOREVER_INCREMENTAL.
     */
    private BackupRepository.DATA_STORAGE_TYPE getDataStorageTypeForAddExisting(BackupRepositoryDto repositoryDto) {
        BackupRepositoryDto.TYPE type = repositoryDto.getType();
        if (BackupRepositoryDto.TYPE.SAAS.equals(type) || BackupRepositoryDto.TYPE.LOCAL.equals(type) || BackupRepositoryDto.TYPE.AMAZON_EBS.equals(type))
            return DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, repositoryDto.getDataStorageType());
        else
            return BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL; // default value
    }

    /**
     * Called by the public repairSpaceReclaim after its state checks; it uses the same ALARM error
     * target and success-only callback as repairRepository, ending in
     * handleRepairSpaceReclaimSuccess.
     */
    private void repairSpaceReclaim(BackupRepository br, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairSpaceReclaimRequest repairRequest = new RepairSpaceReclaimRequest(br);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);

        // verify only if root repair is successful.
        repairRequest.setCallback((success, throwable) -> {
            if (!success) {
                return; // nothing to do no more verification
            }

            backupService.handleRepairSpaceReclaimSuccess(br, isVerifyBackupObject);
        });
        backupService.repairSpaceReclaim(repairRequest);
    }
}
