/*
 * Spring service that records the lifecycle of support bundle entities and queries them. Each
 * update method first reattaches the given bundle and then changes the reattached copy. It saves
 * that copy in its own read-write transaction, which rolls back on any Throwable. Every failure,
 * checked or not, is rethrown as SupportBundleServiceException. The changes are made on the object
 * that reattach returns, and that object is not given back to the caller. The queries select
 * bundles by state or target. The last two NONE/AUTO bundles are compared by filename to find an
 * earlier one.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SupportBundleService {
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateState(SupportBundle sb, SupportBundle.STATE state) throws SupportBundleServiceException {
        try {
            // The local reference is replaced, so the caller's own object may not show the new
            // state afterwards.
            sb = gr.reattach(sb);

            sb.setState(state);
            gr.save(sb);
        } catch (Throwable t) {
            // The wrapper leaves the method, and rollbackFor = Throwable rolls the transaction
            // back whether or not the wrapper is checked.
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateDismissState(SupportBundle sb, SupportBundle.DISMISS_STATE state) throws SupportBundleServiceException {
        try {
            sb = gr.reattach(sb);
            sb.setDismissState(state);
            gr.save(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateTargetFile(SupportBundle sb, String filename, long size) throws SupportBundleServiceException {
        try {
            sb = gr.reattach(sb);

            // In one save, setting the filename also moves the bundle to READY and records its
            // size; the setters chain because each one returns the bundle.
            sb
                    .setFilename(filename)
                    .setState(SupportBundle.STATE.READY)
                    .setSize(size);

            gr.save(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void resetErrors(SupportBundle sb) throws SupportBundleServiceException {
        try {
            sb = gr.reattach(sb);

            // A null error list has nothing to clear, so the method returns without saving.
            if (sb.getErrors() == null) {
                return;
            }

            sb.getErrors().clear();
            gr.save(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void addError(SupportBundle sb, SupportBundleError.TYPE type, @N String text) throws SupportBundleServiceException {
        try {
            sb = gr.reattach(sb);

            // The list is created only when needed, with capacity one, since a single error is
            // added.
            if (sb.getErrors() == null) {
                sb.setErrors(new ArrayList<>(1));
            }

            final SupportBundleError error = new SupportBundleError()
                    .setType(type)
                    .setText(text);

            sb.getErrors().add(error);
            gr.save(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void addErrors(SupportBundle sb, List<SupportBundleError> errors) throws SupportBundleServiceException {
        try {
            // An empty list returns before any reattach or save. A null list throws
            // NullPointerException here, which the catch then wraps.
            if (errors.isEmpty()) {
                return;
            }

            sb = gr.reattach(sb);

            if (sb.getErrors() == null) {
                // When the bundle has no list yet, the given list goes to the setter as it is,
                // rather than being appended to a new one.
                sb.setErrors(errors);
            } else {
                sb.getErrors().addAll(errors);
            }

            gr.save(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void markSent(SupportBundle sb) throws SupportBundleServiceException {
        try {
            sb = gr.reattach(sb);

            sb.setSent(true);
            gr.save(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Collection<SupportBundle> getAllQueued() throws SupportBundleServiceException {
        try {
            // Read-only lookup of every bundle whose state is QUEUED.
            return gr.getMultipleByAttribute(SupportBundle.class, null, "state", SupportBundle.STATE.QUEUED);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Collection<SupportBundle> getAll(SupportBundle.TARGET target) throws SupportBundleServiceException {
        try {
            return gr.getMultipleByAttribute(SupportBundle.class, null, "target", target);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<SupportBundle> getAllSortedById() throws SupportBundleServiceException {
        try {
            // Bundles come back ordered by id, from the largest to the smallest.
            return gr.getMultipleByAttribute(SupportBundle.class, Restriction.desc("id"));
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public SupportBundle getLastSupportBundle() throws SupportBundleServiceException {
        try {
            final List<SupportBundle.TARGET> targetsToGet = Arrays.asList(SupportBundle.TARGET.NONE, SupportBundle.TARGET.AUTO);

            // Only bundles with target NONE or AUTO are considered; because of the descending id
            // order, the single result is the one with the largest id.
            return gr.getSingleByAttribute(SupportBundle.class, Restriction.desc("id"), "target", targetsToGet);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public SupportBundle getSecondToLastSupportBundle() throws SupportBundleServiceException {
        try {
            final List<SupportBundle.TARGET> targetsToGet = Arrays.asList(SupportBundle.TARGET.NONE, SupportBundle.TARGET.AUTO);
            // max(2) keeps two rows, ordered by descending id: index 0 is the newest and index 1
            // the one before it.
            final List<SupportBundle> lastTwoSb = gr.getMultipleByAttribute(SupportBundle.class, Restriction.desc("id").max(2), "target", targetsToGet);

            // With fewer than two matching bundles there is no second to last one.
            if (lastTwoSb.size() != 2) {return null;}
            // The newest bundle's filename may still be null while it is queued or running.
            if (Objects.equals(lastTwoSb.get(0).getFilename(), lastTwoSb.get(1).getFilename())) {
                // Same file name -> no new support bundle has been generated since the second to last
                return null;
            }

            // Example: filenames a.zip and b.zip differ, so the older bundle at index 1 is
            // returned. Two a.zip names, or two null names, would have returned null above.
            return lastTwoSb.get(1);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    /**
     * REQUIRES_NEW runs the query in its own new transaction and suspends any transaction the
     * caller has open.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<SupportBundle> getAllInProgressSupportBundles() throws SupportBundleServiceException {
        try {
            // Get non-complete support bundles
            final Object[] statesToGet = new Object[]{SupportBundle.STATE.RUNNING, SupportBundle.STATE.SENDING, SupportBundle.STATE.CANCELLING};

            // The three states are passed as an array, so a bundle matching any one of them is
            // returned.
            return gr.getMultipleByAttribute(SupportBundle.class, null, "state", statesToGet);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }
}
