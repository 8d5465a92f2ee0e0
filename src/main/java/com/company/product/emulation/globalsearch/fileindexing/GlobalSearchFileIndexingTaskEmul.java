/*
 * Produces made-up file search results in place of a real indexing search. runSearch walks up to
 * 100 savepoints, one second apart, and searchByFileIndexingSavepoint builds ten items for each
 * savepoint at 100 ms intervals, passing each to the file system service through addResults. Item
 * ids come from the inherited countFoundItems counter, so they keep rising across savepoints. One
 * GlobalSearchFileIndexingData instance is shared by every call in a run, and finishSearch with
 * ENDED is called only when the task was not stopped.
 */
package com.company.product.emulation.globalsearch.fileindexing;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTask;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemService;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.util.logging.Alerter;

import java.time.Duration;

import org.apache.commons.lang3.ThreadUtils;
import org.joda.time.DateTime;

public class GlobalSearchFileIndexingTaskEmul extends GlobalSearchFileIndexingTask {

    private final GlobalSearchFileSystemService globalSearchFileSystemService;

    private final String searchText;

    private final long timeSearchStart;

    public GlobalSearchFileIndexingTaskEmul(
            GlobalSearchFileSystemService globalSearchFileSystemService,
            Alerter alerter,
            long timeSearchStart,
            String searchText) {
        super(alerter);
        this.globalSearchFileSystemService = globalSearchFileSystemService;
        this.searchText = searchText;
        this.timeSearchStart = timeSearchStart;
    }

    @Override
    protected void runSearch() {
        final GlobalSearchFileIndexingData fakeGlobalSearchFileIndexingData =
                createFakeGlobalSearchFileIndexingData();

        // The loop index doubles as the savepoint id, and needToContinueSearch is checked before
        // each savepoint, so a stop ends the run at the next savepoint boundary.
        for (long i = 0; needToContinueSearch() && i < 100; i++) {
            // Each savepoint is stamped with the wall-clock time at which it starts.
            long fsiSavepointDate = System.currentTimeMillis();
            searchByFileIndexingSavepoint(i, fsiSavepointDate, fakeGlobalSearchFileIndexingData);
            try {
                // An interrupt during this pause does not end the outer loop; the next round still
                // checks needToContinueSearch.
                ThreadUtils.sleep(Duration.ofSeconds(1));
            } catch (InterruptedException ignore) {

            }
        }
        // A stopped run skips finishSearch here.
        if (!isStopped) {
            globalSearchFileSystemService.finishSearch(GlobalSearchFileSystemService.SEARCH_FINISH_REASON.ENDED);
        }
    }

    private void searchByFileIndexingSavepoint(
            long fsiSpId, long fsiSpDate, GlobalSearchFileIndexingData fakeGlobalSearchFileIndexingData) {

        // An interrupt during a pause breaks out early, but increaseProcessedFileCount below still
        // runs for the savepoint.
        for (long i = 0; i < 10; i++) {
            try {
                ThreadUtils.sleep(Duration.ofMillis(100));
            } catch (InterruptedException e) {
                break;
            }
            final FileSystemInfoItemDto fakeItemDto = createFileItem(fsiSpId, fsiSpDate, i);
            
            final Integer result = globalSearchFileSystemService.addResults(
                    timeSearchStart, fakeItemDto, fakeGlobalSearchFileIndexingData);
            // A null result calls stop(); this inner loop does not break on it.
            if (result == null) {
                stop();
            }
        }
        // The processed count moves once per savepoint, not once per item.
        globalSearchFileSystemService.increaseProcessedFileCount(fakeGlobalSearchFileIndexingData);
    }

    private FileSystemInfoItemDto createFileItem(
            long fsiSavepointId,
            long fsiSavepointDate,
            long fileNumber) {
        final long fileId = countFoundItems++;
        // Every third id is a file. With searchText "abc", id 3 and fileNumber 0 give name
        // "Fake_abc_3.doc" and path "C:\folder_1\Fake_abc_3.doc", while id 4 and fileNumber 1 give
        // "Fake_abc_4" at "C:\Fake_abc_4".
        final boolean isFile = fileId % 3 == 0;
        final String itemName = "Fake_" + searchText + "_" + fileId + (isFile ? ".doc" : "");
        final String driveName = "C:\\";
        // The folder depends on the parity of fileNumber within the savepoint, not on the id.
        final String itemPath = driveName + (fileNumber % 2 == 0 ? "folder_1\\" : "") + itemName;
        // The disk volume id is set to the item's position in its savepoint, from 0 to 9.
        return new FileSystemInfoItemDto().setId(fileId).setFile(isFile).setName(itemName).setPath(itemPath)
                .setFileIndexingSavepointDate(new DateTime(fsiSavepointDate))
                .setFileIndexingSavepointId(fsiSavepointId)
                .setDiskVolumeId(fileNumber)
                .setDriveLetter(driveName).setDriveUuid("Fake drive uuid");
    }

    private GlobalSearchFileIndexingData createFakeGlobalSearchFileIndexingData() {
        return new GlobalSearchFileIndexingData();
    }

}
