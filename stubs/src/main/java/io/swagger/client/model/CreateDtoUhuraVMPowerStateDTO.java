/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package io.swagger.client.model;

/**
 * The power transition asked of a machine (POST /vms/{uuid}/set_power_state).
 */
public class CreateDtoUhuraVMPowerStateDTO {

    public enum TransitionEnum {
        ON, OFF, SUSPEND
    }

    private TransitionEnum transition;

    public CreateDtoUhuraVMPowerStateDTO transition(TransitionEnum transition) {
        this.transition = transition;
        return this;
    }
}
