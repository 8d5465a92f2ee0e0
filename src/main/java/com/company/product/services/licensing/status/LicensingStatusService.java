/*
 * Keeps one LicensingStatus row, stored under the fixed ITEM_ID key, in step with a
 * LicensingState. getStatus reads that row in a read-only transaction. saveState copies the
 * state's install date, license uuid and worked time into the row, creates the row first if none
 * exists, and saves it. That transaction rolls back on any Throwable.
 */
package com.company.product.services.licensing.status;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicensingStatusService {

    @Autowired
    private GenericResolver gr;


    @Transactional(readOnly = true)
    public LicensingStatus getStatus() throws LicensingStatusServiceException {
        return gr.get(LicensingStatus.class, LicensingStatus.ITEM_ID);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void saveState(LicensingState state) throws LicensingStatusServiceException {
        try {

            // A missing state, or a state without a license, is ignored silently, and any stored
            // status stays as it was.
            if(state == null || state.getLicense() == null) {
                return;
            }

            LicensingStatus status = gr.get(LicensingStatus.class, LicensingStatus.ITEM_ID);
            if(status == null){
                status = new LicensingStatus().setLicenseInstallDate(state.getLicenseInstallDate())
                                              .setLicenseUuid(state.getLicense().getUuid())
                                              .setWorkTime(state.getTimeWorkedMillis());
            }
            else{
                status.setLicenseInstallDate(state.getLicenseInstallDate())
                        .setLicenseUuid(state.getLicense().getUuid())
                        .setWorkTime(state.getTimeWorkedMillis());
            }


            gr.save(status);


        } catch (Throwable t){
            // Every failure, runtime errors included, is wrapped in the service exception. Because
            // rollbackFor covers Throwable, the transaction rolls back when that exception
            // propagates.
            throw new LicensingStatusServiceException(t);
        }
    }
}
