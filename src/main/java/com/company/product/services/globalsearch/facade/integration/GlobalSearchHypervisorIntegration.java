package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * Lookups and query building for hypervisor-backed items: replicas, and protected and unprotected
 * items.
 */
public interface GlobalSearchHypervisorIntegration {

  /**
   * Return information about selected replica
   * @param replicaId
   * @return {@link ReplicaDetailResponse}
   * @throws GlobalSearchServiceException
   */
  ReplicaDetailResponse getReplicaDetail(Long replicaId) throws GlobalSearchServiceException;

  /**
   * Return information about selected protected or unprotected item
   * @param vid
   * @return {@link ProtectedItemDetailResponse} or {@link UnprotectedItemDetailResponse}
   * @throws GlobalSearchServiceException
   */
  ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException;

  /**
   * Turns the raw search text into a list of query strings for protected items.
   */
  List<String> buildProtectedItemQuery(String searchText);

  List<String> buildUnprotectedItemQuery(String searchText);

  List<String> buildReplicaQuery(String searchText);

  String getSubTypeString(Object hvTypeString);

  /**
   * Returns nothing, so any sub-type data is written into the given item in place.
   */
  void updateSubTypeItem(ItemDto item);
}
