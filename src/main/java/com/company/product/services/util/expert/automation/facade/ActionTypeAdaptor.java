/*
 * Tells the remoting serializer which concrete AutomationWorkflowActionDto subclass to build from
 * the value of an incoming object's "type" attribute. ExpertAutomationFacade registers it through
 * its RemotingApiAction annotation.
 */
package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.services.util.expert.automation.action.shell.dto.RunShellScriptActionDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

public class ActionTypeAdaptor implements RuntimeTypeAdaptor {
    @Override
    public Class getBaseType() {
        return AutomationWorkflowActionDto.class;
    }

    @Override
    public String getTypeAttribute() {
        return "type";
    }

    @Override
    public Class getConcreteType(String type) {
        // Only "RunShellScriptAction" maps to a class; any other value, for example "Foo", throws
        // FeatureNotSupportedException, so each new action type needs its own case here.
        switch (type) {
            case "RunShellScriptAction":
                @SuppressWarnings("UnnecessaryLocalVariable")
                Class<? extends AutomationWorkflowActionDto> typeClass = RunShellScriptActionDto.class;
                return typeClass;
            default:
                throw new FeatureNotSupportedException("unsupported run type" + type);
        }
    }
}
