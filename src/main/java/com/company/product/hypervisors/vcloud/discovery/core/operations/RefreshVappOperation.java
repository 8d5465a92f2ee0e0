/*
 * Refreshes a batch of vApps from vCloud Director. The input is first grouped by discovery item id
 * inside a gr.readAndReturn closure. For each group, run waits for the lock keyed by the discovery
 * item's host, and doRefresh opens one VcloudService and re-stores each vApp's record and details
 * through VappService. A vApp whose fetch or store fails is marked INACCESSIBLE and the loop
 * continues, while a failure to open the session marks the whole group INACCESSIBLE. The stop
 * listener is passed to waitForLock and checked before each vApp.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.StopListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.services.core.model.Hierarchical.CONDITION.INACCESSIBLE;

/**
 * Vcloud vApp refresh operation.
 *
 */

@Component("VcloudRefreshVappOperation")
public class RefreshVappOperation extends AbstractRefreshSourceItemOperation {

    @Autowired
    private VcloudDirectorService vcloudDirectorService;

    @Autowired
    private VappService vappService;

    //---------------------------------------------------------------------------------------------
    //                                    Operation api
    //---------------------------------------------------------------------------------------------

    public void run(List<Vapp> vApps, StopListener stopListener) throws VcloudDiscoveryServiceException {
        try {
            // Example: vApps a (discovery item 1), b (item 2) and c (item 1) become {1: [a, c], 2:
            // [b]}; because it is a HashMap, groups are visited in no defined order.
            Map<Long, List<Vapp>> diToVappList = createVappRefreshInfo(vApps);
            for (Long diId : diToVappList.keySet()) {
                boolean locked = false;
                // The discovery item is loaded by id for its host name, which is the lock key;
                // di.getHost() is read again in finally to release that same lock.
                VcloudDiscoveryItem di = gr.get(VcloudDiscoveryItem.class, diId);
                try {
                    // locked is assigned inside the condition so the finally block releases only a
                    // lock that was actually acquired.
                    if ((locked = waitForLock(di.getHost(), stopListener))) {
                        doRefresh(di, diToVappList.get(diId), stopListener);
                    } else {
                        // When waitForLock returns false the whole run ends: remaining groups are
                        // left untouched and nothing is released, because locked is still false.
                        return;
                    }
                } finally {
                    if (locked) {
                        releaseLock(di.getHost());
                    }
                }
            }
        } catch (VcloudDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    //---------------------------------------------------------------------------------------------
    //                                   Update operations helper api
    //---------------------------------------------------------------------------------------------

    private void doRefresh(VcloudDiscoveryItem di, List<Vapp> vappList, StopListener stopListener) throws Exception {
        // One vCloud session is opened per discovery item and shared by every vApp of the group;
        // the finally block closes it on every exit.
        VcloudService vCloudService = null;
        try {
            CONDITION condition = null;
            try {
                vCloudService = VcloudUtils.createVcloudService(di);
            } catch (Throwable t) {
                // If the session cannot be opened, every vApp in the group is marked INACCESSIBLE
                // and the method returns normally, so run moves on to the next group.
                alerter.error(t);
                condition = INACCESSIBLE;
                markAs(vappList, condition);
                return;
            }
            for (Vapp vapp : vappList) {
                // Checked before each vApp, so a stop lets the current store finish and leaves the
                // rest unchanged, while the session is still closed in finally.
                if (stopListener.isStopped()) {    //    stop signal should be handled between long operations
                    return;
                }
                try {
                    vapp = gr.reattach(vapp);
                    // The director is looked up from the discovery item and wrapped with it in an
                    // update context for the store.
                    VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);
                    DiscoveryContext context = new UpdateDiscoveryContext(di, vcloudDirector);
                    // The record is found by the vApp's UUID and its details are fetched from that
                    // record; both go to VappService.store.
                    VAppRecord record = vCloudService.getVappByUuid(vapp.getUuid());
                    VAppDetails vAppDetails = vCloudService.getVAppDetails(record);
                    vapp = vappService.store(record, vAppDetails, context);
                } catch (Throwable t) {
                    markAs(vapp, INACCESSIBLE);
                }
            }
        } catch (Throwable t) {
            // Any failure outside the per-vApp catch, such as markAs throwing, surfaces as
            // VappServiceException, which run wraps.
            throw new VappServiceException(t);
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //                                     Refresh info helper api
    //---------------------------------------------------------------------------------------------

    private Map<Long, List<Vapp>> createVappRefreshInfo(final List<Vapp> vapps) throws Exception {
        // Reattaches each vApp inside the closure so its discovery item can be read, and collects
        // the vApps into a map keyed by that item's id.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings({"unchecked"})
            public <T> T execute() throws Exception {
                Map<Long, List<Vapp>> diToVappList = new HashMap<>();
                for (Vapp vapp : vapps) {
                    vapp = gr.reattach(vapp);
                    VcloudDiscoveryItem di = vapp.getDiscoveryItem();
                    List<Vapp> vappList;
                    // The first vApp seen for an id creates its list and later ones are appended,
                    // so input order is kept within a group.
                    if ((vappList = diToVappList.get(di.getId())) == null) {
                        vappList = new ArrayList<>();
                        vappList.add(vapp);
                        diToVappList.put(di.getId(), vappList);
                    } else {
                        vappList.add(vapp);
                    }
                }
                return (T)diToVappList;
            }
        });
    }
}
