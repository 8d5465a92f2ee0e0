/*
 * Stores and edits bandwidth throttling rules through GenericResolver and announces each change as
 * an event on the alerter, always after the gr.write block has returned. A rule's state and
 * schedule are linked: save clears the schedule of ACTIVE rules, disabling keeps it, and enabling
 * picks WAITING_ON_SCHEDULE or ACTIVE from whether a schedule is stored. Per-job rules hold target
 * identifiers that setRuleTarget edits and getRuleList queries. Save, remove, the enable methods,
 * disableRule and setRuleTarget wrap any failure in BandwidthThrottlingServiceException, while the
 * two bulk disable methods report failures to the alerter instead.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleCreatedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleRemovedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleUpdatedEvent;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BandwidthThrottlingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBandwidthThrottling")
    private Alerter alerter;

    @Autowired
    protected ScheduleCalculationService scheduleCalculationService;

    public Long save(SaveBandwidthThrottlingRuleRequest request) throws BandwidthThrottlingServiceException {
        try {
            // The one-element array lets the gr.write lambda hand back the generated id, since a
            // lambda cannot assign an outer local variable.
            Long[] result = new Long[1];
            // An id that isValidId rejects creates a new rule; otherwise the stored rule with that
            // id is loaded and overwritten.
            boolean isNew = !ValidationUtils.isValidId(request.getId());

            gr.write(() -> {
                BandwidthThrottlingRule rule = (isNew)
                        ? new BandwidthThrottlingRule()
                        : gr.get(BandwidthThrottlingRule.class, request.getId());

                final DateTime now = DatetimeUtils.getCurrentDatetime();
                if (isNew) {
                    rule.setAdded(now);
                }

                // Every field is set from the request, even on update, so a request must carry the
                // whole rule and not only the changed fields.
                rule
                        .setName(request.getName())
                        .setType(request.getType())
                        .setLimitNumber(request.getLimitNumber())
                        .setLimitUnit(request.getLimitUnit())
                        .setState(request.getState())
                        .setUpdated(now);

                // WAITING_ON_SCHEDULE falls through to DISABLED, so both take the request's
                // schedule, but a null schedule keeps the one already stored. Any other state
                // throws, and the outer catch wraps that exception.
                switch (request.getState()) {
                    case ACTIVE:
                        rule.setSchedule(null);
                        break;
                    case WAITING_ON_SCHEDULE:
                        // no break
                    case DISABLED:
                        final Schedule schedule = request.getSchedule();
                        if (schedule != null) {
                            rule.setSchedule(ScheduleUtils.toDailyScheduleString(schedule));
                        }
                        break;
                    default:
                        throw new FeatureNotSupportedException("not supported bandwidth throttling rule state " + request.getState());
                }

                if (BandwidthThrottlingRule.TYPE.PERJOB.equals(request.getType())) {
                    rule.setTargetVids(request.getTargetVids());
                } else {
                    rule.setTargetVids(null);
                }

                gr.save(rule);
                result[0] = rule.getId();
            });

            BandwidthThrottlingRule rule = gr.get(BandwidthThrottlingRule.class, result[0]);
            // The event type follows isNew, created for a new rule and updated otherwise, and the
            // event is built from the rule fetched again by id.
            alerter.eventInfo(
                    EventConstants.SOURCE.BANDWIDTH_THROTTLING,
                    isNew ? new BandwidthThrottlingRuleCreatedEvent(rule) : new BandwidthThrottlingRuleUpdatedEvent(rule));
            return result[0];
        } catch (Throwable t) {
            // Every failure, including the unsupported-state exception, reaches the caller
            // wrapped, with the original as its cause.
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    public void remove(Long[] ids) throws BandwidthThrottlingServiceException {
        try {
            List<BandwidthThrottlingRule> rules = gr.get(BandwidthThrottlingRule.class, ids);
            gr.remove(rules);

            for (BandwidthThrottlingRule rule : rules) {
                alerter.eventInfo(
                        EventConstants.SOURCE.BANDWIDTH_THROTTLING,
                        new BandwidthThrottlingRuleRemovedEvent(rule));
            }
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    public void disableAllRules() {
        try {
            // A failure stops the loop: earlier rules stay disabled, later ones are left
            // untouched, and the error goes to the alerter rather than the caller.
            // disableSelectedRules behaves the same way.
            List<BandwidthThrottlingRule> rules = gr.getAll(BandwidthThrottlingRule.class);
            for (BandwidthThrottlingRule rule : rules) {
                disableRule(rule);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void disableSelectedRules(List<BandwidthThrottlingRule> rules) {
        try {
            for (BandwidthThrottlingRule rule : rules) {
                disableRule(rule);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Only the state changes; the schedule is kept so that enableRule can restore
     * WAITING_ON_SCHEDULE.
     */
    public void disableRule(BandwidthThrottlingRule rule) throws BandwidthThrottlingServiceException {
        try {
            gr.write(() -> {
                rule.setState(BandwidthThrottlingRule.STATE.DISABLED);
                gr.save(rule);
            });

            alerter.eventInfo(
                    EventConstants.SOURCE.BANDWIDTH_THROTTLING,
                    new BandwidthThrottlingRuleUpdatedEvent(rule));
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    /**
     * Unlike disableSelectedRules, the first failure is thrown; rules enabled before it stay
     * enabled.
     */
    public void enableSelectedRules(List<BandwidthThrottlingRule> rules) throws BandwidthThrottlingServiceException {
        try {
            for (BandwidthThrottlingRule rule : rules) {
                enableRule(rule);
            }
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    public void enableRule(BandwidthThrottlingRule rule) throws BandwidthThrottlingServiceException {
        try {
            gr.write(() -> {
                if (rule.getSchedule() != null) {
                    rule.setState(BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE);
                } else {
                    rule.setState(BandwidthThrottlingRule.STATE.ACTIVE);
                }

                gr.save(rule);
            });

            alerter.eventInfo(
                    EventConstants.SOURCE.BANDWIDTH_THROTTLING,
                    new BandwidthThrottlingRuleUpdatedEvent(rule));
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    /**
     * Each PERJOB rule listed in ruleIds gains targetVid, and every other PERJOB rule loses it.
     * Example: with PERJOB rules 1, 2 and 3 and ruleIds [2], rule 2 gains the identifier while
     * rules 1 and 3 drop it. An empty list removes it everywhere, and ids of non-PERJOB rules are
     * ignored.
     */
    public void setRuleTarget(String targetVid, List<Long> ruleIds) throws BandwidthThrottlingServiceException {
        try {
            List<BandwidthThrottlingRule> result = new ArrayList<>();

            gr.write(() -> {
                List<BandwidthThrottlingRule> ruleList = gr.getMultipleByAttribute(
                        BandwidthThrottlingRule.class,
                        null,
                        "type", BandwidthThrottlingRule.TYPE.PERJOB);

                for (BandwidthThrottlingRule rule : ruleList) {
                    boolean isChanged;
                    // isChanged holds whatever add or remove returned; only rules with a true
                    // result are collected for events, yet every PERJOB rule is saved below.
                    if (ruleIds.contains(rule.getId())) {
                        isChanged = rule.getTargetVids().add(targetVid);
                    } else {
                        isChanged = rule.getTargetVids().remove(targetVid);
                    }
                    if (isChanged) {
                        result.add(rule);
                    }
                }
                gr.save(ruleList);
            });

            for (BandwidthThrottlingRule rule : result) {
                alerter.eventInfo(
                        EventConstants.SOURCE.BANDWIDTH_THROTTLING,
                        new BandwidthThrottlingRuleUpdatedEvent(rule));
            }
        } catch (Throwable t) {
            throw new BandwidthThrottlingServiceException(t);
        }
    }

    /**
     * Only PERJOB rules with a non-empty target list are checked, so other rule types never
     * appear, and an unmatched identifier gives an empty list.
     */
    public List<BandwidthThrottlingRule> getRuleList(String targetVid) {
        List<BandwidthThrottlingRule> list = new ArrayList<>();

        List<BandwidthThrottlingRule> perJobRules = gr.getMultipleByAttribute(
                BandwidthThrottlingRule.class,
                null,
                "type", BandwidthThrottlingRule.TYPE.PERJOB);

        for (BandwidthThrottlingRule rule : perJobRules) {
            if (CollectionUtils.isNotNullAndNotEmpty(rule.getTargetVids()) &&
                rule.getTargetVids().contains(targetVid)) {
                list.add(rule);
            }
        }

        return list;
    }

    /**
     * Edits list in place, dropping rules whose schedule fails any active criterion of
     * filterSchedule. A criterion is active only when the filter sets it: start and end both
     * non-null, on above zero, or a non-empty timezone. The filter's timezone must be non-null
     * because isEmpty is called on it.
     */
    public void filterListByScheduleItems(List<BandwidthThrottlingRule> list, Schedule filterSchedule) {
        boolean isFilterStartAndEnd = (filterSchedule.getStartTime() != null && filterSchedule.getEndTime() != null);
        boolean isFilterDay = (filterSchedule.getOn() > 0);
        boolean isFilterTimezone = !filterSchedule.getTimezone().isEmpty();

        List<BandwidthThrottlingRule> removeList = new ArrayList<>();

        list.forEach(item -> {
            Schedule itemSchedule = item.getSchedule();

            // Drops a rule when the filter starts after it and ends no later than it. Example in
            // compareTo order: a filter from 10 to 12 drops a rule from 8 to 12, but keeps a rule
            // from 10 to 12 because the starts are equal.
            if (isFilterStartAndEnd && filterSchedule.getStartTime().compareTo(itemSchedule.getStartTime()) > 0 &&
                    filterSchedule.getEndTime().compareTo(itemSchedule.getEndTime()) <= 0) {
                removeList.add(item);
            }

            // on is used as a bit mask, and a rule that shares no set bit with the filter is
            // dropped. Example: filter 5 (101) with rule 2 (010) gives 0, so the rule is dropped;
            // rule 4 (100) gives 4, so it is kept.
            if (isFilterDay && ((filterSchedule.getOn() & itemSchedule.getOn()) <= 0)) {
                removeList.add(item);
            }

            if (isFilterTimezone && !filterSchedule.getTimezone().equals(itemSchedule.getTimezone())) {
                removeList.add(item);
            }
        });

        // Removal waits until forEach ends so that the list is not changed while it is iterated. A
        // rule flagged by several criteria appears more than once in removeList, which removeAll
        // tolerates.
        list.removeAll(removeList);
    }
}
