/*
 * Computes the order in which a job's source objects are processed. Top-level objects and
 * containers are ranked together by position. Objects inside a container are sorted by their own
 * position and placed where the container ranks. Each object is preceded by its direct children.
 * It runs in a read-only transaction and wraps any failure in a JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ResolveJobObjectProcessingOrderOperation {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SourceObject> run(Job job) throws JobServiceException {
        try {
            job = gr.reattach(job);
            List<JobObject> jobObjects = job.getObjects();
            if (jobObjects.isEmpty()) {
                return Collections.emptyList();
            }
            // Maps a container id to its member objects; a container enters topLevel only once,
            // when its first member is seen, ranked by the container's own position.
            Map<Long, List<JobObject>> luChildren = new HashMap<>(3);
            List<Pair<Object, Integer>> topLevel = new ArrayList<>(20);
            for (JobObject jo : jobObjects) {
                if (jo.getParentContainer() != null) {
                    Long id = jo.getParentContainer().getId();
                    if (!luChildren.containsKey(id)) {
                        luChildren.put(id, new ArrayList<>(10));
                        topLevel.add(new ImmutablePair(jo.getParentContainer(), jo.getParentContainer().getPosition()));
                    }
                    luChildren.get(id).add(jo);
                    continue;
                } else {
                    topLevel.add(new ImmutablePair(jo, jo.getPosition()));
                }
            }
            // List.sort is stable, so entries with equal positions keep the order of
            // job.getObjects(). Example: object X at position 2 and container C at position 1
            // holding Y (position 5) and Z (position 3) give the order: Z's children, Z, Y's
            // children, Y, X's children, X.
            topLevel.sort(Comparator.comparing(Pair::getTwo));
            for (List<JobObject> list : luChildren.values()) {
                list.sort(Comparator.comparing(JobObject::getPosition));
            }
            List<SourceObject> result = new ArrayList<>(jobObjects.size());
            for (Pair<Object, Integer> pair : topLevel) {
                // Containers are expanded into their sorted members; every other entry is a single
                // job object.
                if (pair.getOne() instanceof JobContainer) {
                    List<JobObject> children = luChildren.get(((JobContainer) pair.getOne()).getId());
                    for (JobObject child : children) {
                        result.addAll(getChildren(child));
                        result.add(child);
                    }
                } else {
                    result.addAll(getChildren((JobObject) pair.getOne()));
                    result.add((JobObject) pair.getOne());
                }
            }
            return result;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Returns a new list holding only the direct children of the object; a null or empty child
     * collection yields an empty list, and grandchildren are not added.
     */
    private List<SourceObject> getChildren(SourceObject so) throws JobServiceException {
        List<SourceObject> children = new ArrayList<>();
        if (so.getChildren() != null && so.getChildren().size() > 0) {
            children.addAll(so.getChildren());
        }
        return children;
    }
}
