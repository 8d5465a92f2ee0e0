/*
 * Describes the product's own object types to the inventory registry. It is registered when the
 * class is initialised. Its table maps each TYPE to a model class, or to none for types that are
 * only found by name and UUID. Four type classes map to name sets from ResourceConstants, so the
 * VID checks such as isVirtualDisk consult them. It also overrides the sub type for jobs and
 * credentials, which InventoryTypeService passes on to the display-name lookup.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObject;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.expert.automation.core.action.shell.core.model.RunShellScriptAction;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.utils.CollectionUtils;


import org.springframework.stereotype.Component;

import static com.company.product.constants.ResourceConstants.TYPE;

/**
 * Types of the product's own objects (jobs, repositories, users, ...), which belong to no
 * hypervisor. Registered from the static block, as the hypervisor providers are.
 */
@Component
public class ResourceInventoryTypeProvider extends AbstractInventoryTypeProvider {

    static {
        // The class-initialisation order of the providers sets their registry order, and that
        // order decides which provider answers when two share a type name or UUID.
        InventoryTypeService.addProvider(new ResourceInventoryTypeProvider());
    }

    public ResourceInventoryTypeProvider() {
        // Types listed with a null class, such as TYPE.UNKNOWN, VHOST, VDISK, VNIC, AGENT or
        // PENDING_TRANSPORTER_REQUEST, never match an object or class. They are found only by type
        // name or UUID, for example when a VID is parsed. Because each class is matched exactly
        // before its superclasses, a listed class gets its own entry even when an ancestor is
        // listed too.
        super(CollectionUtils.arl(
                info(TYPE.UNKNOWN, null),
                info(TYPE.BACKUP_REPOSITORY, BackupRepository.class),
                info(TYPE.BACKUP_REPOSITORY_PHY, PluginBackupRepository.class),
                info(TYPE.REPO_MAINTENANCE_EXECUTION, MaintenanceExecution.class),
                info(TYPE.BACKUP_OBJECT, BackupObject.class),
                info(TYPE.BACKUP_OBJECT_PHY, null),
                info(TYPE.JOB, Job.class),
                info(TYPE.JOB_EXECUTION, JobExecution.class),
                info(TYPE.JOB_EXECUTION_STEP, JobExecutionStep.class),
                info(TYPE.JOB_OBJECT, JobObject.class),
                info(TYPE.CHILD_JOB_OBJECT, ChildJobObject.class),
                info(TYPE.JOB_SUMMARY_OBSERVATION, JobSummaryObservation.class),
                info(TYPE.SITE_RECOVERY_ACTION, SiteRecoveryAction.class),
                info(TYPE.SITE_RECOVERY_FAILOVER_ACTION_OBJECT, SiteRecoveryFailoverActionDetailsObject.class),
                info(TYPE.SITE_RECOVERY_FAILBACK_ACTION_OBJECT, SiteRecoveryFailbackActionDetailsObject.class),
                info(TYPE.VIRTUAL_CONTAINER, VirtualContainer.class),
                info(TYPE.LICENSE, License.class),
                info(TYPE.EVENT, Event.class),
                info(TYPE.GROUP, Group.class),
                info(TYPE.USER, User.class),
                info(TYPE.SAVEPOINT, Savepoint.class),
                info(TYPE.SAVEPOINT_DISK, Disk.class),
                info(TYPE.SAVEPOINT_NIC, Nic.class),
                info(TYPE.VHOST, null),
                info(TYPE.VDISK, null),
                info(TYPE.VNIC, null),
                info(TYPE.TRANSPORTER, TransporterHost.class),
                info(TYPE.TRANSPORTER_POOL, null),
                info(TYPE.TENANT, Tenant.class),
                info(TYPE.SUPPORT_BUNDLE, SupportBundle.class),
                info(TYPE.CERTIFICATE, Certificate.class),
                info(TYPE.CREDENTIAL, Credential.class),
                info(TYPE.RE_IP_RULE, ReIpRule.class),
                info(TYPE.NETWORK_MAPPING, NetworkMapping.class),
                info(TYPE.SCAN_SERVER, ScanServer.class),
                info(TYPE.AGENT, null),
                info(TYPE.MOUNTED_TARGETS, null),
                info(TYPE.PHYSICAL_MACHINE, null),
                info(TYPE.AUTO_UPDATE_EXECUTION, AutoUpdateExecution.class),
                info(TYPE.ROLE, Role.class),
                info(TYPE.AD_GROUP, ADGroup.class),
                info(TYPE.AD_DOMAIN, ADDomain.class),
                info(TYPE.SELF_BACKUP_EXECUTION, SelfBackupExecution.class),
                info(TYPE.TWO_FA, TwoFaInfo.class),
                info(TYPE.AUTOMATION_WORKFLOW, AutomationWorkflow.class),
                info(TYPE.RUN_SHELL_SCRIPT_ACTION, RunShellScriptAction.class),
                info(TYPE.PENDING_TRANSPORTER_REQUEST, null)
        ), CollectionUtils.map(
                TYPE_CLASS.VIRTUAL_DISK, ResourceConstants.VIRTUAL_DISKS,
                TYPE_CLASS.VIRTUAL_NIC, ResourceConstants.VIRTUAL_NICS,
                TYPE_CLASS.STORAGE, ResourceConstants.STORAGES,
                TYPE_CLASS.BACKUP, ResourceConstants.BACKUPS
        ));
    }

    /**
     * Jobs and credentials have their type as sub type; other objects have none.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        // The sub type is the name() of the job's type, and a job whose type is null has no sub
        // type. This provider keeps the base display-name lookup, which ignores the sub type, so
        // display names are not changed by it.
        if (item instanceof Job && ((Job) item).getType() != null) {
            return ((Job) item).getType().name();
        }
        // Credentials follow the same rule: the name() of a non-null type, otherwise no sub type.
        if (item instanceof Credential && ((Credential) item).getType() != null) {
            return ((Credential) item).getType().name();
        }
        return null;
    }
}
