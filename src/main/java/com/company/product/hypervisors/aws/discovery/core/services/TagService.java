/*
 * Reads AWS Tag records through GenericResolver, either all tags of a region or one by uuid, and
 * rethrows any Throwable as TagServiceException. The bean is registered under the explicit name
 * "AwsTagService".
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "AwsTagService")
public class TagService {

  @Autowired
  private GenericResolver gr;

  public List<Tag> getByRegion(final Region region) throws TagServiceException {

    try {

      return this.gr.getMultipleByAttribute(Tag.class, null,
          "region", region);

    } catch (final Throwable t) {
      throw new TagServiceException(t);
    }
  }

  /**
   * Runs in a new read-only transaction that suspends any caller transaction and rolls back on any
   * Throwable. As a Spring proxy annotation, it applies only to calls made through the injected
   * bean, not to calls via this.
   */
  @Transactional(readOnly = true, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public Tag getByUuid(final String uuid) throws TagServiceException {

    try {

      return this.gr.getByUuid(Tag.class, uuid);

    } catch (final Throwable t) {
      throw new TagServiceException(t);
    }
  }
}
