/*
 * Pairs a source and a target transporter host with a float cost, and orders such pairs by cost so
 * that an ascending sort puts the cheapest path first.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DataPath implements Comparable<DataPath>{
    private TransporterHost source;
    private TransporterHost target;
    private float cost;

    public DataPath(TransporterHost source, TransporterHost target, float cost) {
        this.source = source;
        this.target = target;
        this.cost = cost;
    }

    /**
     * Compares ids rather than object identity, so two separate TransporterHost objects with the
     * same id count as one transporter; a null source, target or source id throws.
     */
    public boolean isSameTransporter() {
        return this.source.getId().equals(this.target.getId());
    }

    public TransporterHost getSource() {
        return source;
    }

    public TransporterHost getTarget() {
        return target;
    }

    public float getCost() {
        return cost;
    }

    @Override
    public int compareTo(DataPath o) {
        // Float.compare gives a total order: NaN sorts above every number and -0.0 below 0.0, so
        // sorting never breaks on those values.
        return Float.compare(this.getCost(), o.getCost());
    }

    @Override
    public String toString() {
        return "DataPath{" +
                "source=" + RenderingUtils.prettyEmpty(source) +
                ", target=" + RenderingUtils.prettyEmpty(target) +
                ", cost=" + cost +
                '}';
    }
}
