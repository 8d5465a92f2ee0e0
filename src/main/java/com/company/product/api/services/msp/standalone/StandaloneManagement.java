/*
 * Declares the MSP link operations of a standalone installation: connect, fetch the certificate,
 * save and read MSP details, receive change notices, and disconnect or remove. Three methods
 * return MspConnectResponse, so the outcome comes back as a result value. The notice methods
 * return nothing and report failure only by exception.
 */
package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;

/**
 * Remote API of StandaloneFacade; the facade implements it.
 */
public interface StandaloneManagement {

    /**
     * Callers check the returned result as well as catching the exception, because the failure
     * outcomes also come back as values.
     */
    MspConnectResponse connect(MspConnectRequest request) throws MspManagementException;

    /**
     * Takes the same request as connect; the response's certificateDto field holds the
     * certificate.
     */
    MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException;

    MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException;

    void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException;

    void notifySslCertificateChange() throws MspManagementException;

    void notifyTenantDisabled() throws MspManagementException;

    /**
     * Takes the new port as a primitive int, so a value is always passed.
     */
    void notifyMspRestartListening(int port) throws MspManagementException;

    void notifyUserCredentialChange() throws MspManagementException;

    void removeMSP() throws MspManagementException;

    MspInfoDto getMspInfo() throws MspManagementException;

    /**
     * Takes no arguments, so it relies on MSP details stored earlier, for example by saveMspInfo.
     */
    MspConnectResponse addConnection() throws MspManagementException;

    void disconnect() throws MspManagementException;
}
