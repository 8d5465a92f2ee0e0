/*
 * Caches the security context per thread. The first loadContext on a thread stores a serialized
 * copy of the session's context, and later loads on that thread return the same copy. saveContext
 * writes the copy back and then empties the cache.
 */
package com.company.product.services.multitenancy.core.web;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * Keeps a per-thread copy of the security context loaded from the session until it is saved
 *
 */

@Component
public class AssociatedHttpSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {
  /**
   * The slot must be cleared by saveContext, or a pooled thread would hand one request's context
   * to the next request it serves.
   */
  private final ThreadLocal<SecurityContext> contexts = new ThreadLocal<>();


  @Override
  public SecurityContext loadContext(HttpRequestResponseHolder holder) {
    // cache the context
    SecurityContext context = contexts.get();
    if (Objects.isNull(context)) {
      // The serialized clone is detached from the session's object, so changes reach the session
      // only through saveContext.
      context = SerializationUtils.clone(super.loadContext(holder));
      contexts.set(context);
    }
    return context;
  }

  @Override
  public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
    // need to commit cached context
    try {
      super.saveContext(context, request, response);
    } finally {
      // dispose the cache
      contexts.remove();
    }
  }
}
