/*
 * Creates, renames, bulk-saves, removes and reconciles labels through the generic resolver, and
 * wraps every persistence failure in MultitenancyServiceException. syncLabels merges a list of
 * (id, name) pairs into a current label list. Existing labels whose id is not referenced are
 * dropped, ids missing from the list are loaded, and pairs without an id are matched by name or
 * created with positions after the current maximum.
 */
package com.company.product.services.multitenancy.label;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyLabelService {
    @Autowired
    protected TenantService tenantService;
    @Autowired
    private GenericResolver gr;


    public Label create(String name, Integer position) throws MultitenancyServiceException {
        try {
            Label label = new Label().setName(name).setPosition(position);
            // The instance returned by save is the one handed back, not the one built above.
            label = gr.save(label);

            return label;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void update(Label label, String labelName) throws MultitenancyServiceException {
        try {
            // The label is reattached first so that the rename is applied to the resolver's
            // instance before it is saved.
            label = gr.reattach(label);
            label.setName(labelName);
            gr.save(label);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void createOrUpdate(Collection<Label> labels) throws MultitenancyServiceException {
        try {
            gr.save(labels);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void remove(Label tl) throws MultitenancyServiceException {
        try {
            Label label = gr.reattach(tl);
            // The label is detached from tenants before it is deleted, so that no tenant still
            // points at it when the removal runs.
            tenantService.removeLabelFromTenants(label);
            gr.remove(label);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Modifies a non-null existingLabels in place and returns it; labels created here are not
     * saved. newLabels must not be null, because it is iterated without a check.
     */
    public List<Label> syncLabels(List<Pair<Long, String>> newLabels, List<Label> existingLabels) {
        existingLabels = existingLabels == null ? new ArrayList<>() : existingLabels;
        Set<Long> existingLabelsMap = new HashSet<>();
        Set<Long> incomingLabelsMap = new HashSet<>();

        for(Pair<Long, String> label: newLabels) {
            if (label.getOne() != null) {
                incomingLabelsMap.add(label.getOne());
            }
        }
        Iterator<Label> iterator = existingLabels.iterator();
        while (iterator.hasNext()){
            Label label = iterator.next();

            // Existing ids {1, 2} with incoming ids {2, 3} remove 1 and keep 2; the kept ids are
            // remembered so they are not loaded again below.
            if (!incomingLabelsMap.contains(label.getId())) {
                iterator.remove();
            } else {
                existingLabelsMap.add(label.getId());
            }
        }

        // A descending position query limited to one row gives the current highest position, or 0
        // when no labels exist.
        List<Label> labels = gr.getMultipleByAttribute(Label.class, Restriction.desc("position").max(1));
        int maxPosition = labels.isEmpty() ? 0: labels.get(0).getPosition();
        for(Pair<Long, String> pair: newLabels) {
            if (pair.getOne() == null) {
                Label label = gr.getByName(Label.class, pair.getTwo());
                if (label == null) {
                    Label newLabel = new Label().setName(pair.getTwo());
                    // Each new name takes the next position in turn; with a maximum of 4, two
                    // unknown names get 5 and 6.
                    label = newLabel.setPosition(++maxPosition);
                }
                existingLabels.add(label);
            } else {
                if (!(existingLabelsMap.contains(pair.getOne()))) {
                    // An id that resolves to no label is skipped without error.
                    Label label = gr.get(Label.class, pair.getOne());
                    if (label != null) {
                        existingLabels.add(label);
                    }
                }

            }
        }
        return existingLabels;
    }
}
