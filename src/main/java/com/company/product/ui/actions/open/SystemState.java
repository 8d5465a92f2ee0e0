/*
 * Mutable result of the system-state query, filled by OpenApiController.getSystemState through
 * chained setters that each return this, and then serialized. It holds the state, a localized help
 * text, a reason and a percent, and the getters expose these to serialization.
 */
package com.company.product.ui.actions.open;

public class SystemState {
    private STATE state;
    private String help;
    private String reason;
    private float percent;

    public enum STATE {
        STOPPED,
        RUNNING,
        FAILED,
        STARTING,
        UPDATING,
    }

    public String getReason() {
        return reason;
    }

    public SystemState setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getHelp() {
        return help;
    }

    public SystemState setHelp(String help) {
        this.help = help;
        return this;
    }

    public SystemState setState(STATE state) {
        this.state = state;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public float getPercent() {
        return percent;
    }

    public SystemState setPercent(float percent) {
        this.percent = percent;
        return this;
    }
}
