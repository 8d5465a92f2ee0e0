package com.company.product.emulation.plugin.universal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.emulation.factory.PluginEmulatorFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The emulated repository keeps its backups in its location, so a backup written by a job run is
 * what a later repository discovery (a new plugin, as after a restart) finds there.
 */
public class UniversalRepositoryServiceEmulatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PluginBackupRepository repository;
    private LogService logService;
    private ProductMetadataService metadataService;

    @Before
    public void setUp() throws Exception {
        // Plugin local storage and the repository folder both live under the rule's folder, which
        // JUnit deletes after each test.
        File pluginStorage = folder.newFolder("plugin-data");
        logService = new LogService() {
            public Logger getDefaultLogger() { return LoggerFactory.getLogger("test"); }
            public ILoggerFactory getLoggerFactory() { return LoggerFactory.getILoggerFactory(); }
            public Logger getLoggerDump() { return null; }
            public boolean isLogPasswords() { return false; }
        };
        // Only getPluginLocalStorage returns a value; every other metadata method answers null.
        ProductMetadata productMetadata = (ProductMetadata) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProductMetadata.class},
                (proxy, method, args) -> "getPluginLocalStorage".equals(method.getName()) ? pluginStorage : null);
        metadataService = new ProductMetadataService() {
            public ProductMetadata getProductMetadata() { return productMetadata; }
            public List<X509Certificate> getCerificatesFromChain() { return null; }
            public X509Certificate getCACertificate() { return null; }
        };
        // The uuid repo-1 is what open must report back; the path under the rule's folder does not
        // exist yet, which the failure test relies on.
        repository = new PluginBackupRepository("repo-1", RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, RepositoryConstants.TYPE.LOCAL,
                new File(folder.getRoot(), "repository").getAbsolutePath(), "Repository", null, null, null, null, null,
                RepositoryConstants.COMPRESSION.FAST, false, false, null, false, false, null);
    }

    @Test
    public void backupOfAJobRunIsFoundByALaterDiscovery() throws Exception {
        // Create must come first; without it a job run fails, as the second test shows.
        assertTrue(repositoryService().create(repository).isSuccess());

        List<JobStateInfo> reports = new ArrayList<>();
        assertEquals(ExtendedCallResult.RESULT.OK, runNasBackup(null, reports).getResult());
        // The last report of a finished run is taken as its VmBackupFinishedJobStateInfo, which
        // carries the backup object written.
        AbstractPluginBackupObject backup = ((VmBackupFinishedJobStateInfo) reports.get(reports.size() - 1)).getBackupObject();
        // The first savepoint's uuid is kept to check that the incremental run leaves it in first
        // place.
        String firstSavepoint = backup.getSavepoints().get(0).getUuid();

        // An incremental run of the same job object adds to the same backup object.
        assertEquals(ExtendedCallResult.RESULT.OK, runNasBackup(backup.getUuid(), reports).getResult());

        // A plugin created after both runs stands for a restart; all it can know comes from the
        // repository location.
        RepositoryService discovery = repositoryService();
        RepositoryQueryResponse opened = discovery.open(repository);
        assertTrue(opened.isSuccess());
        assertEquals("repo-1", opened.getUuid());
        // A positive allocated size is expected once backups have been written there.
        assertTrue(opened.getAllocatedSize() > 0);
        Collection<AbstractPluginBackupObject> found = discovery.getBackupObjects(repository, false).getBackupObjects();
        assertEquals(1, found.size());
        AbstractPluginBackupObject stored = found.iterator().next();
        assertEquals(backup.getUuid(), stored.getUuid());
        // Two savepoints, the full run's still first.
        assertEquals(2, stored.getSavepoints().size());
        assertEquals(firstSavepoint, stored.getSavepoints().get(0).getUuid());
    }

    @Test
    public void jobsAndDiscoveryFailWhereNoUsableRepositoryIs() throws Exception {
        // Before create the folder is missing, so open fails with PATH_NOT_EXIST and a job
        // targeting it fails too.
        RepositoryQueryResponse missing = repositoryService().open(repository);
        assertFalse(missing.isSuccess());
        assertEquals(RepositoryConstants.ERROR.PATH_NOT_EXIST, missing.getError());
        assertEquals(ExtendedCallResult.RESULT.FAILED, runNasBackup(null, new ArrayList<>()).getResult());

        assertTrue(repositoryService().create(repository).isSuccess());
        assertEquals(RepositoryConstants.ERROR.REPO_EXIST, repositoryService().create(repository).getError());

        // After detach a run fails and is marked not retryable; attach makes it usable again
        // without a new create.
        assertTrue(repositoryService().detach(repository).isSuccess());
        ExtendedCallResult detached = runNasBackup(null, new ArrayList<>());
        assertEquals(ExtendedCallResult.RESULT.FAILED, detached.getResult());
        assertFalse(detached.canRetry());
        assertTrue(repositoryService().attach(repository).isSuccess());
        assertEquals(ExtendedCallResult.RESULT.OK, runNasBackup(null, new ArrayList<>()).getResult());
    }

    /**
     * Each call builds a new UNIVERSAL plugin with the test's log and metadata services set and
     * returns its repository service.
     */
    private RepositoryService repositoryService() throws Exception {
        UniversalPlugin plugin = (UniversalPlugin) new PluginEmulatorFactory().createPlugin(PluginConstants.PLUGIN_TYPE.UNIVERSAL)
                .setLogService(logService).setProductMetadataService(metadataService);
        return plugin.getBackupRepositoryService();
    }

    /**
     * A null target uuid means a full backup with no target object; otherwise the job targets that
     * backup object, named share like the share itself, as an incremental run.
     */
    private ExtendedCallResult runNasBackup(String targetBackupObjectUuid, List<JobStateInfo> reports) throws Exception {
        SupportsJobExecution plugin = (SupportsJobExecution) new PluginEmulatorFactory().createPlugin(PluginConstants.PLUGIN_TYPE.NAS)
                .setLogService(logService).setProductMetadataService(metadataService);
        // The share is NFS at /share and named share, the same name given to the target job
        // object.
        NasBackupJob job = new NasBackupJob()
                .setTargetBackupRepository(repository)
                .setTargetBackupObject(targetBackupObjectUuid == null ? null : new JobObjectInfo(targetBackupObjectUuid, "share"))
                .setFileShareHostInfo(new FileShareHostInfo("share", null, null, "/share", FileShareHostInfo.CONNECTION_TYPE.NFS, null))
                .setFullBackup(targetBackupObjectUuid == null);
        return plugin.getJobService().execute(new ExecuteJobRequest()
                .setJob(job)
                .setJobProgressListener(new JobProgressListener() {
                    // report appends to the caller's list and answers true; getLastReport reads
                    // its end and throws on an empty list.
                    public boolean report(JobStateInfo jobStateInfo) { return reports.add(jobStateInfo); }
                    public JobStateInfo getLastReport() { return reports.get(reports.size() - 1); }
                    public void reportTransportModes(Set<JobConstants.TRANSPORTER_MODE> transportModes, boolean isSource) { }
                    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) { return true; }
                })
                .setCustomStateListener(customState -> true)
                .setJobStopListener(() -> false)
                .setJobEventListener(eventListener()));
    }

    private static PluginEventListener eventListener() {
        // Every method of the holder returns null, so it only absorbs calls.
        PluginEventHolder holder = (PluginEventHolder) Proxy.newProxyInstance(PluginEventHolder.class.getClassLoader(), new Class<?>[] {PluginEventHolder.class},
                (proxy, method, args) -> null);
        // create is the only method with an answer, the holder; every other listener method
        // returns null.
        return (PluginEventListener) Proxy.newProxyInstance(PluginEventListener.class.getClassLoader(), new Class<?>[] {PluginEventListener.class},
                (proxy, method, args) -> method.getName().equals("create") ? holder : null);
    }
}
