/*
 * Persists the single MSP record of a standalone installation through GenericResolver. Each method
 * loads every stored MSPInfo and works on the first one. Every Throwable is rethrown wrapped in
 * MspServiceException, including the IndexOutOfBoundsException that get(0) raises on an empty list
 * in the update methods. The update methods change one flag or a set of fields on the loaded
 * entity and then save the whole list.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspService {

    private final GenericResolver gr;

    @Qualifier("AlerterMSPConnection")
    private final Alerter alerter;

    public void saveMSP(MSPInfo _mspInfo) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            // With no stored record the argument itself is saved; otherwise the result of merging
            // it into the first stored record through update is what gets saved.
            MSPInfo msp = all.isEmpty() ? _mspInfo : all.get(0).update(_mspInfo);
            gr.save(msp);
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public void removeMSP() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            // Removes every stored record, not just the first; with none stored, the empty list is
            // still passed to remove.
            gr.remove(all);
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public MSPInfo getMSP() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            // A null return, not an exception, signals that no MSP record is stored.
            return !all.isEmpty() ? all.get(0) : null;
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public void updateMSPCertificateChanged() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.get(0);
            mspInfo.setIsNewSSLCertificateInstalled(true);
            gr.save(all);
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public void updateMSPInfo(String name, String contactEmail, String contactPhone, String website)
            throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.get(0);
            if (mspInfo != null) {
                mspInfo.setName(name).setContactEmail(contactEmail).setContactPhone(contactPhone).setWebsite(website);
                gr.save(all);
            }
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public void updatePortChanged(int newPort) throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            int oldPort = all.get(0).getListeningPort();
            all.get(0).setListeningPort(newPort);
            gr.save(all);
            // The warning is raised only after the save succeeds and carries both ports as message
            // arguments, for example 8443 as the old port and 9443 as the new one.
            alerter.l7warn("services.st.listening.port.changed", new Object[]{oldPort, newPort});
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public void updateMSPCredentialChanged() throws MspServiceException {
        try {
            List<MSPInfo> all = gr.getAll(MSPInfo.class);
            MSPInfo mspInfo = all.get(0);
            mspInfo.setIsUserCredentialChanged(true);
            gr.save(all);
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public MspService(GenericResolver gr, @Qualifier("AlerterMSPConnection") Alerter alerter) {
        this.gr = gr;
        this.alerter = alerter;
    }

}
