/*
 * Decides whether the current Spring Security caller may save, attach, detach, maintain or repair
 * a backup repository. Each public check first requires a UserAuthenticationToken that carries
 * PERMISSION_MANAGE_REPOSITORIES. Some checks then test the repository type's licence through
 * isLicensed. In multitenancy mode, some also apply tenant-ownership rules to the stored
 * repository, which is loaded through the resolver. The maintenance and repair checks add no rules
 * of their own and reuse the detach and attach checks.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.ValidationUtils;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("BackupFacadeSecurityCheckService")
public class BackupFacadeSecurityCheckService {

    /**
     * Supplies the per-type licence flags that isLicensed consults.
     */
    private final LicensingService licensingService;
    /**
     * Loads the stored BackupRepository by id when a check needs its type or tenant instead of the
     * caller's DTO.
     */
    private final GenericResolver gr;

    /**
     * A DTO without a valid id counts as a new repository, and creating one needs its type
     * licensed. Editing an existing repository is refused on an unlicensed type only when
     * useDetachSchedule is set. For example, an existing NFS_SHARE repository whose licence flag
     * is off can still be saved with the detach schedule off, but not with it on.
     */
    public <T extends BackupRepositoryDto> boolean canSave(Authentication authentication, T dto) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        boolean hasValidId = ValidationUtils.isValidId(dto.getId());
        boolean isNew = !hasValidId;
        boolean authorized = true;

        if (authorized) {
            if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
                authorized = false;
            }
        }

        if (authorized) {
            // The DTO's type is converted to the TYPE enum first. A type that isLicensed does not
            // list makes it throw FeatureNotSupportedException instead of returning false.
            boolean isTypeLicensed = isLicensed(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()));
            if (isNew) {
                authorized = isTypeLicensed;
            } else if (!isTypeLicensed && dto.isUseDetachSchedule()) {
                authorized = false;
            }

            // This block is reached whenever the permission check passed, even if the licence step
            // set authorized to false. That licence result is combined into the return below, and
            // the block applies only to existing repositories.
            if (hasValidId && MultitenancyInfoService.isMultitenancyModeEnabled()) {
                BackupRepository backupRepository = gr.get(BackupRepository.class, dto.getId());
                ValidationUtils.assertNotNull(backupRepository, "common.no.item");

                // From the master tenant, a repository that has a tenant is refused. From another
                // tenant, a repository that MultiTenantUtils reports as assigned is refused unless
                // the current user belongs to the master tenant. The null guards keep both flags
                // false if the lookup yields null.
                boolean isRepoBeAssignedToTenant = backupRepository != null && MultitenancyInfoService.isMasterTenant() && backupRepository.getTenant() != null;
                boolean isRepoFromMaster = backupRepository != null && !MultitenancyInfoService.isMasterTenant() && MultiTenantUtils.isAssignedRepository(backupRepository) && !AuthenticationInfoService.isCurrentUserMasterTenant();

                return authorized && !isRepoBeAssignedToTenant && !isRepoFromMaster;
            }
        }
        return authorized;
    }

    /**
     * Attaching needs the permission and a licence for the stored repository's type, looked up by
     * id, so no DTO is involved.
     */
    public boolean canAttach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        boolean authorized = true;

        if (authorized) {
            if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
                authorized = false;
            }
        }

        if (authorized) {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);
            ValidationUtils.assertNotNull(backupRepository, "common.no.item");
            if (backupRepository != null) {
                authorized = isLicensed(backupRepository.getType());
            }
            // This runs after the licence result and overrides it. Even a licensed repository is
            // refused when the master tenant in multitenancy mode targets one that has a tenant.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()
                    && backupRepository != null
                    && MultitenancyInfoService.isMasterTenant()
                    && backupRepository.getTenant() != null) {
                return false;
            }
        }
        return authorized;
    }

    /**
     * Applies the permission check and the same master-tenant rule as canAttach, but no licence
     * check. A repository whose type is no longer licensed can therefore still be detached.
     */
    public boolean canDetach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        if (!auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            return false;
        }
        BackupRepository backupRepository = gr.get(BackupRepository.class, id);
        ValidationUtils.assertNotNull(backupRepository, "common.no.item");

        if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && backupRepository != null
                && MultitenancyInfoService.isMasterTenant()
                && backupRepository.getTenant() != null) {
            return false;
        }
        return true;
    }

    /**
     * Uses the detach rules, so starting maintenance needs no licence for the type. The DTO's id
     * names the repository.
     */
    public <T extends StartMaintenanceRequestDto> boolean canStartMaintenance(Authentication authentication, T dto) {
        return canDetach(authentication, dto.getId());
    }

    /**
     * Uses the attach rules, including the licence check, keyed by the DTO's repositoryId.
     */
    public <T extends RepairRepositoryRequestDto> boolean canRepair(Authentication authentication, T dto) {
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Same rules as canRepair: attach permission, licence and tenant checks on repositoryId.
     */
    public boolean canRepairSpaceReclaim(Authentication authentication, RepairSpaceReclaimRequestDto dto) {
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Maps each repository type to its licence property, with LOCAL and SAAS sharing the local
     * flag. A null type fails at the switch with NullPointerException. An unlisted type throws
     * FeatureNotSupportedException, which propagates out of canSave, canAttach, canRepair and
     * canRepairSpaceReclaim.
     */
    private boolean isLicensed(BackupRepository.TYPE type) {
        LicensingConstants.PROPERTY typeProperty;
        switch (type) {
            case LOCAL:
            case SAAS:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL;
                break;
            case SHARE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS;
                break;
            case NFS_SHARE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS;
                break;
            case AMAZON_EBS:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS;
                break;
            case AMAZON_S3:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3;
                break;
            case WASABI:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI;
                break;
            case AZURE_BLOB:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB;
                break;
            case BACKBLAZE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE;
                break;
            case S3_COMPATIBLE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE;
                break;
            case DEDUPLICATION_APPLIANCE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE;
                break;
            default:
                throw new FeatureNotSupportedException("type not supported: " + type);
        }
        boolean authorized;
        authorized = licensingService.canDo(typeProperty, true);
        return authorized;
    }

    public BackupFacadeSecurityCheckService(LicensingService licensingService, GenericResolver gr) {
        this.licensingService = licensingService;
        this.gr = gr;
    }

}
