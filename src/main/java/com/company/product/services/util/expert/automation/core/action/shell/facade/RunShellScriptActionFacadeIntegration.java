/*
 * Converts shell-script actions between the API DTO and the persisted entity. getModelClass and
 * getDtoClass tell callers which pair of types this converter handles. Both directions copy the
 * same five fields and convert the interpreter between the two enums.
 */
package com.company.product.services.util.expert.automation.core.action.shell.facade;

import com.company.product.api.services.util.expert.automation.action.shell.dto.RunShellScriptActionDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.util.expert.automation.core.action.shell.core.model.RunShellScriptAction;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;
import com.company.product.services.util.expert.automation.facade.ExpertAutomationFacadeIntegration;

import org.springframework.stereotype.Component;

@Component
public class RunShellScriptActionFacadeIntegration implements ExpertAutomationFacadeIntegration {

    @Override
    public Class<? extends AutomationWorkflowAction> getModelClass () {
        return RunShellScriptAction.class;
    }

    @Override
    public Class<? extends AutomationWorkflowActionDto> getDtoClass () {
        return RunShellScriptActionDto.class;
    }

    /**
     * Builds a new detached entity with workflow, added and updated left null. The service's save
     * then copies its fields onto the stored entity and sets those itself. A dto of any other type
     * than RunShellScriptActionDto throws ClassCastException.
     */
    @Override
    public AutomationWorkflowAction toModel (final AutomationWorkflowActionDto dto) {
        return new RunShellScriptAction()
            .setId(dto.getId())
            .setIndex(dto.getIndex())
            .setScriptInterpreter(DtoHelperService.convertTo(
                RunShellScriptAction.SCRIPT_INTERPRETER.class,
                ((RunShellScriptActionDto) dto).getScriptInterpreter()
            ))
            .setPath(((RunShellScriptActionDto) dto).getPath())
            .setArguments(((RunShellScriptActionDto) dto).getArguments());
    }

    /**
     * The cast to T is unchecked, so if the caller expects a different DTO type the
     * ClassCastException appears at the caller's assignment rather than here.
     */
    @Override
    public <T extends AutomationWorkflowActionDto> T toDto (final AutomationWorkflowAction action) {
        return (T) new RunShellScriptActionDto()
            .setId(action.getId())
            .setIndex(action.getIndex())
            .setScriptInterpreter(DtoHelperService.convertTo(
                RunShellScriptActionDto.SCRIPT_INTERPRETER.class,
                ((RunShellScriptAction) action).getScriptInterpreter()
            ))
            .setPath(((RunShellScriptAction) action).getPath())
            .setArguments(((RunShellScriptAction) action).getArguments());
    }
}
