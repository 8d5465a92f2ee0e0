/*
 * Pairs a transporter host with a boxed float fitness value and the ip that was checked, and
 * orders results by fitness in ascending order.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it, with no compile-time check of
 * the argument type.
 */
public class TransporterFitnessResult implements Comparable {
    private String ipChecked;

    private TransporterHost transporterHost;
    private Float fitnessValue;

    public TransporterFitnessResult(TransporterHost transporterHost, Float fitnessValue, String ipChecked) {
        this.transporterHost = transporterHost;
        this.fitnessValue = fitnessValue;
        this.ipChecked = ipChecked;
    }

    public String getIpChecked() {
        return ipChecked;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public Float getFitnessValue() {
        return fitnessValue;
    }

    @Override
    public int compareTo(Object o) {
        // A non-TransporterFitnessResult argument throws ClassCastException, and a null fitness on
        // either side throws NullPointerException. Float.compareTo sorts ascending, so a plain
        // sort puts the lowest fitness first, for example 0.2 before 0.9.
        return this.fitnessValue.compareTo(((TransporterFitnessResult) o).getFitnessValue());
    }

    @Override
    public String toString() {
        return "TransporterFitnessResult{" +
                "ipChecked='" + ipChecked + '\'' +
                ", transporterHost=" + transporterHost +
                ", fitnessValue=" + fitnessValue +
                '}';
    }
}
