/*
 * Manages auto-update execution records through their lifecycle. createExecution stores a new
 * CREATED row named by a random UUID, startExecution moves it to RUNNING, and finishExecution
 * records the final state, times and transporter counts. The later two calls take the execution
 * object produced by the earlier one. Reads go through getLastExecution and the DAO's
 * succeeded-executions query, each in a read-only transaction. Every method catches any Throwable,
 * Errors included, and rethrows it wrapped in the service's own exception types.
 */
package com.company.product.services.autoupdate.execution;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.execution.exception.AutoUpdateExecutionServiceException;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutoUpdateExecutionService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AutoUpdateExecutionDao autoUpdateExecutionDao;

    @Transactional(readOnly = true)
    public AutoUpdateExecution getLastExecution() throws AutoUpdateServiceException {
        try {
            // Failures here are wrapped in AutoUpdateServiceException rather than
            // AutoUpdateExecutionServiceException, so callers of this class must handle both
            // types.
            return gr.getSingleByAttribute(AutoUpdateExecution.class, Restriction.desc("id"));
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<AutoUpdateExecution> getSucceededExecutions(int maxResults) throws AutoUpdateExecutionServiceException {
        try {
            // The read-only transaction supplies the current Hibernate session that the DAO query
            // depends on.
            return autoUpdateExecutionDao.getSucceededExecutions(maxResults);
        } catch (Throwable t) {
            throw new AutoUpdateExecutionServiceException(t);
        }
    }

    public AutoUpdateExecution createExecution() throws AutoUpdateExecutionServiceException {
        try {
            // A one-element array lets the lambda hand the new entity out, because a lambda may
            // only capture effectively final locals. Its element is read once gr.write returns.
            final AutoUpdateExecution[] execution = new AutoUpdateExecution[1];
            gr.write(() -> {
                final DateTime now = DatetimeUtils.getCurrentDatetime();

                // Started is already set at creation, so even a CREATED row has a start time.
                execution[0] = new AutoUpdateExecution()
                        .setName(UUID.randomUUID().toString())
                        .setStarted(now)
                        .setState(AutoUpdateExecution.STATE.CREATED);

                gr.save(execution[0]);
            });
            return execution[0];
        } catch (Throwable t) {
            throw new AutoUpdateExecutionServiceException(t);
        }
    }

    public void startExecution(AutoUpdateExecution execution) throws AutoUpdateExecutionServiceException {
        try {
            gr.write(() -> {
                AutoUpdateExecution localExecution = gr.reattach(execution);
                // This overwrites the creation-time start, so started records when the execution
                // began running rather than when the row was made.
                localExecution.setState(AutoUpdateExecution.STATE.RUNNING).setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localExecution);
            });
        } catch (Throwable t) {
            throw new AutoUpdateExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public AutoUpdateExecution finishExecution(AutoUpdateExecution execution, AutoUpdateExecution.STATE state, @N DateTime updateTransporterStarted, @N String failureReason,
            @N Integer transporterUpdatedCount, @N Integer transporterTotal) throws AutoUpdateExecutionServiceException {
        try {
            final DateTime now = DatetimeUtils.getCurrentDatetime();

            execution = gr.reattach(execution);
            // An existing start time is kept, and now is filled in only when none is set. A row
            // finished here therefore always has both started and finished, which the DAO's
            // succeeded query requires.
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }
            // One timestamp serves every default. A null updateTransporterStarted becomes now and
            // finished is always now, so with no transporter start given the two are equal.
            // failureReason and both counts are stored as passed, nulls included.
            execution.setState(state)
                     .setUpdateTransporterStarted(updateTransporterStarted == null ? now : updateTransporterStarted)
                     .setFinished(now)
                     .setFailureReason(failureReason)
                     .setTransporterUpdatedCount(transporterUpdatedCount)
                     .setTransporterTotal(transporterTotal);

            return gr.save(execution);
        } catch (Throwable t) {
            throw new AutoUpdateExecutionServiceException(t);
        }
    }

}
