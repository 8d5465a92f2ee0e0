/*
 * Checks how the operation stores uploaded files for a send-email action. Its private storage
 * service is replaced by a subclass that returns a fresh temporary directory, and its alerter by a
 * proxy that records each Throwable passed to error. actionDto builds the request from an
 * attachment list and a set of uploads. The tests expect a failed upload to raise one alert while
 * the earlier upload stays recorded and on disk, and uploads with no attachment list to be neither
 * saved nor reported.
 */
package com.company.product.services.job.management.core.integration.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Uploads of a send-email action are copied to the site-recovery folder and recorded on the action.
 */
public class ManageSiteRecoverySendEmailActionDetailsOperationTest {

    private final ManageSiteRecoverySendEmailActionDetailsOperation operation = new ManageSiteRecoverySendEmailActionDetailsOperation();
    /**
     * Holds the Throwables the operation reports through alerter.error, in call order.
     */
    private final List<Throwable> alerted = new ArrayList<>();
    /**
     * Created anew in each setUp and deleted in tearDown, so file counts never include earlier
     * tests.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("site-recovery").toFile();
        set("storageFolderService", new StorageFolderService() {
            @Override
            public File getFolder(String name) {
                return folder;
            }
        });
        set("alerter", Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class}, (proxy, method, args) -> {
            // Only error calls whose first argument is a Throwable are recorded. Every call
            // returns null, which is fine only for methods with void or object results.
            if ("error".equals(method.getName()) && args[0] instanceof Throwable) {
                alerted.add((Throwable) args[0]);
            }
            return null;
        }));
    }

    @After
    public void tearDown() throws IOException {
        // Removes the directory together with any files the operation wrote into it.
        FileUtils.deleteDirectory(folder);
    }

    /**
     * Writes a private field declared on the operation class itself; a wrong name throws
     * NoSuchFieldException.
     */
    private void set(String name, Object value) throws Exception {
        Field field = ManageSiteRecoverySendEmailActionDetailsOperation.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(operation, value);
    }

    private static SiteRecoverySendEmailActionDetailsDto.FileUploadInfo upload(String name, InputStream stream) {
        return new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo().setOriginalName(name).setStream(stream);
    }

    private static SiteRecoveryActionDto actionDto(List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments,
                                                   SiteRecoverySendEmailActionDetailsDto.FileUploadInfo... files) {
        SiteRecoverySendEmailActionDetailsDto details = new SiteRecoverySendEmailActionDetailsDto()
                .setToEmails("ops@example.com").setSubject("failover");
        // attachments may be null, as in the second test; files carries the uploads in the order
        // given.
        details.setAttachments(attachments).setFiles(Arrays.asList(files));
        return new SiteRecoveryActionDto().setSiteRecoverySendEmailActionDetails(details);
    }

    @Test
    public void aFailedCopyKeepsTheCopiedUploadsRecordedAndLeavesNoOtherFile() {
        // Fails on the first read, so copying contacts.txt breaks after runbook.txt has already
        // been copied.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("upload cut off");
            }
        };
        SiteRecoveryAction action = new SiteRecoveryAction();

        operation.create(action, actionDto(Arrays.asList(
                new SiteRecoverySendEmailActionDetailsAttachmentDto().setOriginalName("runbook.txt"),
                new SiteRecoverySendEmailActionDetailsAttachmentDto().setOriginalName("contacts.txt")),
                upload("runbook.txt", new ByteArrayInputStream("steps".getBytes())), upload("contacts.txt", broken)));

        SiteRecoverySendEmailActionDetails details = action.getSiteRecoverySendEmailActionDetails();
        // Exactly one alert: the failure of the second upload.
        assertEquals(1, alerted.size());
        assertEquals("failover", details.getSubject());
        assertNotNull(details.getAttachments());
        assertEquals(1, details.getAttachments().size());
        assertEquals("runbook.txt", details.getAttachments().get(0).getOriginalName());
        // The folder holds exactly one file, named as the recorded attachment's stored file name,
        // so nothing of the broken upload remains.
        assertArrayEquals(new String[]{details.getAttachments().get(0).getFileName()}, folder.list());
    }

    @Test
    public void uploadsWithNoAttachmentListAreNotSavedAndNoError() {
        SiteRecoveryAction action = new SiteRecoveryAction();

        // A null attachment list with one upload.
        operation.create(action, actionDto(null, upload("runbook.txt", new ByteArrayInputStream("steps".getBytes()))));

        assertTrue(alerted.isEmpty());
        // The attachments are expected to be an empty list, not null.
        assertTrue(action.getSiteRecoverySendEmailActionDetails().getAttachments().isEmpty());
        assertEquals(0, folder.list().length);
    }
}
