/*
 * Response wrapper holding one storage statistic DTO. The DTO is supplied in the constructor,
 * since no no-argument constructor exists, and the setter returns this so it can be chained.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.StorageStatisticDto;

public class GetStorageStatisticResponse {

    private StorageStatisticDto storageStatisticDto;

    public StorageStatisticDto getStorageStatisticDto() {
        return storageStatisticDto;
    }

    public GetStorageStatisticResponse setStorageStatisticDto(StorageStatisticDto storageStatisticDto) {
        this.storageStatisticDto = storageStatisticDto;
        return this;
    }

    public GetStorageStatisticResponse(StorageStatisticDto storageStatisticDto) {
        this.storageStatisticDto = storageStatisticDto;
    }

}
