/*
 * Immutable request naming the br repository whose space reclaim is to be repaired. br is final
 * and set only in the constructor.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RepairSpaceReclaimRequest extends AsyncSupportedRequest {

    private final BackupRepository br;

    public RepairSpaceReclaimRequest(BackupRepository br) {
        this.br = br;
    }

    public BackupRepository getBr() {
        return br;
    }

    @Override
    public String toString() {
        // Reads br.getId(), so calling toString on a request built with a null br throws
        // NullPointerException.
        return "RepairSpaceReclaimRequest{" +
                "\n BackupRepositoryId=" + br.getId() +
                '}';
    }
}
