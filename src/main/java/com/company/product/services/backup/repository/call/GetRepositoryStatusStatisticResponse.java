/*
 * Response object that carries a total count together with a repository status DTO. The
 * constructor requires both values, and the setters can replace them later. Each setter returns
 * this, so calls can be chained.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.RepositoryStatusDto;

public class GetRepositoryStatusStatisticResponse {

    private int totalCount;
    private RepositoryStatusDto repoStatus;

    public int getTotalCount() {
        return totalCount;
    }

    public RepositoryStatusDto getRepoStatus() {
        return repoStatus;
    }

    public GetRepositoryStatusStatisticResponse setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public GetRepositoryStatusStatisticResponse setRepoStatus(RepositoryStatusDto repoStatus) {
        this.repoStatus = repoStatus;
        return this;
    }

    public GetRepositoryStatusStatisticResponse(int totalCount, RepositoryStatusDto repoStatus) {
        this.totalCount = totalCount;
        this.repoStatus = repoStatus;
    }

}
