/*
 * Returns search hits together with a separately set total, which is not tied to the size of the
 * list; setters chain by returning this.
 */
package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;

import java.util.List;

public class GetGlobalDataItemResponse {
    private List<GlobalDataItemDto> list;
    private long total;

    public List<GlobalDataItemDto> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }

    public GetGlobalDataItemResponse setList(List<GlobalDataItemDto> list) {
        this.list = list;
        return this;
    }

    public GetGlobalDataItemResponse setTotal(long total) {
        this.total = total;
        return this;
    }
}
