/*
 * Builds a GENERIC TransporterHost for the requested address that is never saved, and probes it
 * through the discovery service, optionally through a proxy and with quick-detection timing. An
 * error or an unavailable answer yields presentOnHost false. Otherwise the response copies the
 * probe's identity fields and adds the record registered under the probe's uuid. The same port
 * settings and defaults are used as for the onboard transporter.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Probes the default transporter port of a host. A transporter that answers is reported with its
 * identity, and with its registered record when it is already known.
 */
@Component
public class DetectTransporterOnHostOperation extends AbstractTransporterOperation {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    public DetectTransporterOnHostResponse run(DetectTransporterOnHostRequest request) throws TransporterServiceException {
        try {
            // Name and host are both the requested address. The ports default to 9446 and
            // 9448–10000 unless the user data settings hold other values, and the load factor is
            // 1. The request's key travels in the runtime info of the probe object.
            TransporterHost probe = new TransporterHost()
                    .setType(TransporterHost.TYPE.GENERIC)
                    .setName(request.getHost())
                    .setHost(request.getHost())
                    .setPort(userdataSettingsService.getIntegerValue("transporter.port1", 9446))
                    .setDataPortRangeStart(userdataSettingsService.getIntegerValue("transporter.range1Start", 9448))
                    .setDataPortRangeEnd(userdataSettingsService.getIntegerValue("transporter.range1End", 10000))
                    .setLoadFactor(1)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setRuntimeInfo(new RuntimeInfo().setKey(request.getKey()));

            // Without quick detection the builder keeps its own defaults. Quick detection replaces
            // the timeout, retries, write timeout and retry interval together with the
            // QUICK_DETECTION constants.
            ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder();
            if (request.isQuickDetection()) {
                builder.timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                        .retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION)
                        .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                        .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION);
            }
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(probe, request.getProxyTransporter(), builder);

            DetectTransporterOnHostResponse result = new DetectTransporterOnHostResponse();
            // A transporter error or an unavailable answer each count as absent on their own. In
            // that case nothing but the flag is set on the response.
            if (response.getTransporterError() != null || !response.isAvailable()) {
                return result.setPresentOnHost(false);
            }
            // Presence does not depend on the uuid lookup, so a transporter that answers is
            // reported present even when it has no registered record.
            return result.setPresentOnHost(true)
                    .setTransporterHost(transporterHostService.getByUuid(response.getUuid()))
                    .setUuid(response.getUuid())
                    .setBiosSerialNumber(response.getBiosSerialNumber())
                    .setVersion(response.getVersion())
                    .setFingerprint(response.getFingerprint())
                    .setCapabilityInfo(response.getCapabilityInfo());
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
