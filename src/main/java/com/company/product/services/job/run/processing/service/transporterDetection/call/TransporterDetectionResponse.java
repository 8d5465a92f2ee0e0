/*
 * Collects what transporter detection found. Three verdict lists record unavailable transporters,
 * transporter-to-host paths and directed transporter-to-transporter paths. Two maps lead from a
 * vid string or a transporter id to fitness results. A response can be made deferred: it starts
 * empty and is filled later by initializeDeferred, which copies another response's verdicts and
 * maps and clears the deferred mark. noTransportersExist returns one shared static instance rather
 * than a new object each time.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransporterDetectionResponse extends Response {

    public enum REASON {
        NOT_OK_STATE, CANNOT_PING, WRONG_RESPONSE, NO_VALID_IP
    }

    /**
     * Describes one failed check with source id, name and ip, target name and ip, a host-only flag
     * and a reason. The constructor is private, so only the static factories below build verdicts.
     */
    public static class Verdict {
        private Long sId;
        private String sName;
        private String sIp;
        private boolean tHost;
        private String tName;
        private String tIp;
        private REASON reason;

        /**
         * Sets the source fields and reason only; target name and ip stay null.
         */
        public static Verdict sourceTransporterNotAvailable(TransporterHost transporter, REASON reason) {
            return new Verdict(transporter.getId(), transporter.getName(), transporter.getHost(), null, null, false, reason);
        }

        /**
         * Fills the source from the transporter and the target from the given host name and ip,
         * with tHost false.
         */
        public static Verdict targetHostNotAvailable(TransporterHost transporter, String hostName, String hostIp, REASON reason) {
            return new Verdict(transporter.getId(), transporter.getName(), transporter.getHost(), hostName, hostIp, false, reason);
        }

        /**
         * The only factory that sets tHost true; all source fields and the reason are null, so
         * getReason returns null for this kind.
         */
        public static Verdict targetHostNotAvailable(String hostName, String hostIp) {
            return new Verdict(null, null, null, hostName, hostIp, true, null);
        }

        public static Verdict targetTransporterNotAvailable(TransporterHost source, String targetName, String targetIp, REASON reason) {
            return new Verdict(source.getId(), source.getName(), source.getHost(), targetName, targetIp, false, reason);
        }

        /**
         * Gives the same result as the overload above, but takes the source as raw id, name and ip
         * values instead of a TransporterHost.
         */
        public static Verdict targetTransporterNotAvailable(Long sourceId, String sourceName, String sourceIp, String targetName, String targetIp, REASON reason) {
            return new Verdict(sourceId, sourceName, sourceIp, targetName, targetIp, false, reason);
        }

        /**
         * isTargetHost is a boxed Boolean unboxed into the primitive field; every factory passes a
         * literal, so it is never null here.
         */
        private Verdict(Long sId, String sName, String sIp, String tName, String tIp, Boolean isTargetHost, REASON reason) {
            this.sId = sId;
            this.sName = sName;
            this.sIp = sIp;
            this.tName = tName;
            this.tIp = tIp;
            this.tHost = isTargetHost;
            this.reason = reason;
        }

        public boolean isTargetHost() {
            return tHost;
        }

        public String getsIp() {
            return sIp;
        }

        public String gettIp() {
            return tIp;
        }

        public Long getsId() {
            return sId;
        }

        public String getsName() {
            return sName;
        }

        public String gettName() {
            return tName;
        }

        public REASON getReason() {
            return reason;
        }
    }

    private boolean deferredResponse = false;

    /**
     * Every call to noTransportersExist returns this one instance, so its lists and maps are
     * shared by all holders, and anything added to them is seen by each.
     */
    public static TransporterDetectionResponse NO_TRANSPORTERS_EXIST = new TransporterDetectionResponse();

    public static TransporterDetectionResponse noTransportersExist() {
        return NO_TRANSPORTERS_EXIST;
    }

    /**
     * Starts with empty lists and null maps, so hasAvailableTransporters stays false until
     * initializeDeferred fills it.
     */
    public static TransporterDetectionResponse deferredDetection() {
        TransporterDetectionResponse response = new TransporterDetectionResponse();
        response.deferredResponse = true;
        return response;
    }

    // Transporters that are not available
    private List<Verdict> transporterVerdicts;
    // Enumeration of hosts that are not available
    private List<Verdict> transporterToHostVerdicts;
    // From source to target transporters paths, since paths are directed
    private List<Verdict> transporterToTransporterVerdicts;

    private Map<String, List<TransporterFitnessResult>> luVidToTransporter;
    private Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter;

    /**
     * Lists are created up front with a small capacity so the add methods and initializeDeferred
     * never meet a null list; the two maps stay null until set.
     */
    public TransporterDetectionResponse() {
        transporterVerdicts = new ArrayList<>(3);
        transporterToHostVerdicts = new ArrayList<>(3);
        transporterToTransporterVerdicts = new ArrayList<>(3);
    }

    /**
     * Verdicts are appended, not replaced, so any already present remain. Each map is copied into
     * a new HashMap only when the other response has one; otherwise the current map is kept. The
     * copy is shallow, so the fitness lists inside are shared with the other response.
     */
    public void initializeDeferred(TransporterDetectionResponse detectionResponse) {
        transporterVerdicts.addAll(detectionResponse.getTransporterVerdicts());
        transporterToHostVerdicts.addAll(detectionResponse.getTransporterToHostVerdicts());
        transporterToTransporterVerdicts.addAll(detectionResponse.getTransporterToTransporterVerdicts());
        if (detectionResponse.getLuVidToTransporter() != null) {
            this.luVidToTransporter = new HashMap<>(detectionResponse.getLuVidToTransporter());
        }
        if (detectionResponse.getTransporterIdToTransporter() != null) {
            this.transporterIdToTransporter = new HashMap<>(detectionResponse.getTransporterIdToTransporter());
        }
        deferredResponse = false;
    }

    /**
     * Throws NullPointerException when no vid map has been set, and returns null for a vid that is
     * not in it.
     */
    public List<TransporterFitnessResult> getBestTransporterListFor(String vid) {
        return luVidToTransporter.get(vid);
    }

    public void addTransporterVerdict(Verdict verdict) {
        transporterVerdicts.add(verdict);
    }

    public void addTransporterToHostVerdict(Verdict verdict) {
        transporterToHostVerdicts.add(verdict);
    }

    public void addTransporterToTransporterVerdict(Verdict verdict) {
        transporterToTransporterVerdicts.add(verdict);
    }

    /**
     * True only when the vid map exists and has at least one entry; an entry holding an empty list
     * still counts.
     */
    public boolean hasAvailableTransporters() {
        return luVidToTransporter != null && luVidToTransporter.size() > 0;
    }

    public Map<String, List<TransporterFitnessResult>> getLuVidToTransporter() {
        return luVidToTransporter;
    }

    public TransporterDetectionResponse setLuVidToTransporter(Map<String, List<TransporterFitnessResult>> luVidToTransporter) {
        this.luVidToTransporter = luVidToTransporter;
        return this;
    }

    public Map<Long, List<TransporterFitnessResult>> getTransporterIdToTransporter() {
        return transporterIdToTransporter;
    }

    public TransporterDetectionResponse setTransporterIdToTransporter(Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter) {
        this.transporterIdToTransporter = transporterIdToTransporter;
        return this;
    }

    public List<Verdict> getTransporterVerdicts() {
        return transporterVerdicts;
    }

    public List<Verdict> getTransporterToHostVerdicts() {
        return transporterToHostVerdicts;
    }

    public List<Verdict> getTransporterToTransporterVerdicts() {
        return transporterToTransporterVerdicts;
    }

    public boolean isDeferredResponse() {
        return deferredResponse;
    }
}
