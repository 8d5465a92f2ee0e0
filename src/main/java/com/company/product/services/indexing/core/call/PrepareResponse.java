/*
 * Carries the outcome of a prepare step, built only through the static factories: either a failure
 * with a reason text or a success with a list of disk volume descriptions.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;

import java.util.List;

public class PrepareResponse {

    /**
     * Decides which other field is filled. Failed responses leave the volume list null, and
     * successful ones leave the reason null.
     */
    private final boolean failed;
    private String reason;
    private List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo;

    private PrepareResponse(boolean failed, List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        this.failed = failed;
        this.diskVolumeInfo = diskVolumeInfo;
    }

    private PrepareResponse(boolean failed, String reason) {
        this.failed = failed;
        this.reason = reason;
    }

    public static PrepareResponse failed(String reason) {
        return  new PrepareResponse(true, reason);
    }

    public static PrepareResponse failed(Exception ex) {
        // Prefers the cause's localized message when there is a cause that has one, else uses the
        // exception's own message. A wrapper whose cause says "disk full" reports "disk full".
        String errorReason = null != ex.getCause() && null != ex.getCause().getLocalizedMessage()
                ? ex.getCause().getLocalizedMessage() : ex.getMessage();

        return  new PrepareResponse(true, errorReason);
    }

    public static PrepareResponse success(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfos) {
        return  new PrepareResponse(false, diskVolumeInfos);
    }

    public boolean isFailed() {
        return failed;
    }

    public String getReason() {
        return reason;
    }

    public List<FileIndexingDiskVolumeInfoDto> getDiskVolumeInfo() {
        return diskVolumeInfo;
    }
}
