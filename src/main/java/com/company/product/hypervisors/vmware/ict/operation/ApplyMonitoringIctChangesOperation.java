/*
 * Drops monitoring, alert and report objects whose source vid no longer resolves in the inventory,
 * and logs an l7info alert for each one it drops. run makes all three passes inside one gr.write
 * call, and removeMissing handles one class per pass: it reads every object of the class, looks up
 * the source vid through InventoryUtils, and removes the unresolved objects together.
 */
package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes of the inventory to VMware monitoring: the objects that monitoring, alerts and reports were
 * set up for and that are gone from the inventory are dropped from them.
 */
@Component("VmwareApplyMonitoringIctChangesOperation")
public class ApplyMonitoringIctChangesOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    public void run() throws Exception {
        gr.write(() -> {
            removeMissing(MonitoringObject.class, MonitoringObject::getSourceVid);
            removeMissing(AlertObject.class, AlertObject::getSourceVid);
            removeMissing(MonitoringReportObject.class, MonitoringReportObject::getSourceVid);
        });
    }

    /**
     * Objects with a null source vid are kept, since there is nothing to look up for them. Matches
     * are gathered first and removed in one gr.remove call after the loop, so the loop never
     * removes from what it is walking.
     */
    private <T> void removeMissing(Class<T> clazz, Function<T, String> sourceVid) {
        List<T> missing = new ArrayList<>();
        for (T object : gr.getAll(clazz)) {
            String vid = sourceVid.apply(object);
            if (vid != null && InventoryUtils.get(gr, vid) == null) {
                missing.add(object);
                alerter.l7info("vmware.services.ict.monitoring.removed", vid);
            }
        }
        if (!missing.isEmpty()) {
            gr.remove(missing);
        }
    }
}
