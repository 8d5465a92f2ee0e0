/*
 * Exposes remote, permission-checked operations to list, read, save, delete and test automation
 * workflows, converting between API DTOs and the core model. At startup init gathers the
 * ExpertAutomationFacadeIntegration beans into two lookup maps, keyed by model class and by DTO
 * class; save and toDto use them to convert each action through the integration registered for its
 * runtime class. Reads go through GenericResolver, while saving, removal, tests and action loading
 * go to ExpertAutomationService. Each public method rethrows any failure as
 * ExpertAutomationException.
 */
package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.util.expert.automation.ExpertAutomationException;
import com.company.product.api.services.util.expert.automation.ExpertAutomationManagement;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowShortDto;
import com.company.product.api.services.util.expert.automation.dto.ExpertAutomationStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;
import com.company.product.services.util.expert.automation.core.ExpertAutomationService;
import com.company.product.services.util.expert.automation.core.ExpertAutomationServiceException;
import com.company.product.services.util.expert.automation.core.call.SaveAutomationWorkflowRequest;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@SuppressWarnings("unused")
@Service
@RemotingApiAction(
        value = ExpertAutomationManagement.class,
        typeAdaptors = ActionTypeAdaptor.class
)
public class ExpertAutomationFacade implements ExpertAutomationManagement {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ExpertAutomationService expertAutomationService;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Both maps are filled once in init and only read afterwards; lookups use the exact class, so
     * a subclass of a registered class finds no entry.
     */
    private Map<Class, ExpertAutomationFacadeIntegration> modelClassToFacadeIntegrationBeans;
    private Map<Class, ExpertAutomationFacadeIntegration> dtoClassToFacadeIntegrationBeans;


    @PostConstruct
    public void init() throws Exception {
        // Passing false twice restricts the search to singleton beans and keeps Spring from
        // eagerly initializing lazy or factory-created beans just to check their type.
        final Map<String, ExpertAutomationFacadeIntegration> beans = applicationContext.getBeansOfType(
                ExpertAutomationFacadeIntegration.class,
                false,
                false
        );
        modelClassToFacadeIntegrationBeans = new HashMap<>(beans.size());
        dtoClassToFacadeIntegrationBeans = new HashMap<>(beans.size());
        // If two integrations report the same model or DTO class, the one iterated later
        // overwrites the earlier entry in that map.
        for (final ExpertAutomationFacadeIntegration bean : beans.values()) {
            modelClassToFacadeIntegrationBeans.put(bean.getModelClass(), bean);
            dtoClassToFacadeIntegrationBeans.put(bean.getDtoClass(), bean);
        }
    }

    /**
     * Returns short DTOs without actions or trigger condition, in the order gr.getAllSortedByName
     * yields them; the List argument selects the list overload of toDto.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public ExpertAutomationStateDto getState() throws ExpertAutomationException {
        try {
            return new ExpertAutomationStateDto().setWorkflows(toDto(gr.getAllSortedByName(AutomationWorkflow.class)));
        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public AutomationWorkflowDto get(Long id) throws ExpertAutomationException {
        try {
            return toDto(gr.get(AutomationWorkflow.class, id));
        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    /**
     * Converts each action DTO through the integration registered for its class, then passes all
     * fields to ExpertAutomationService.save in one request.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void save(AutomationWorkflowDto dto) throws ExpertAutomationException {
        try {
            // A null DTO fails here and, like every other exception in this block, is caught below
            // and rethrown as ExpertAutomationException.
            ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
            List<AutomationWorkflowAction> actions = new ArrayList<>();
            // A null action list is treated like an empty one, so the request always carries a
            // list, never null.
            if (dto.getActions() != null) {
                for (Object action : dto.getActions()) {
                    // An action whose class has no registered integration gets null from the map,
                    // so this call throws and the save stops before the service is reached.
                    actions.add(dtoClassToFacadeIntegrationBeans.get(action.getClass()).toModel((AutomationWorkflowActionDto) action));
                }
            }
            // Actions keep the order of the DTO list; the API trigger condition is passed through
            // DtoHelperService.convertTo into the core TRIGGER_CONDITION type.
            SaveAutomationWorkflowRequest request = new SaveAutomationWorkflowRequest()
                    .setId(dto.getId())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setEnabled(dto.getEnabled())
                    .setTriggerCondition(
                            DtoHelperService.convertTo(ExpertAutomationConstants.TRIGGER_CONDITION.class, dto.getTriggerCondition())
                    )
                    .setActions(actions);
            expertAutomationService.save(request);
        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void remove(Long id) throws ExpertAutomationException {
        try {
            ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
            final AutomationWorkflow workflow = gr.get(AutomationWorkflow.class, id);
            // An id with no stored workflow is skipped without error, so removing the same id
            // twice does not fail.
            if (workflow != null) {
                expertAutomationService.remove(workflow);
            }
        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    /**
     * Same lookup as remove: a null id fails validation, an unknown id does nothing, and a found
     * workflow is handed to ExpertAutomationService.test.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void test(Long id) throws ExpertAutomationException {
        try {
            ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
            final AutomationWorkflow workflow = gr.get(AutomationWorkflow.class, id);
            if (workflow != null) {
                expertAutomationService.test(workflow);
            }
        } catch (Throwable t) {
            throw new ExpertAutomationException(t);
        }
    }

    /**
     * Loads the workflow's actions from the service, converts each through the integration keyed
     * by its model class, and copies the scalar fields and converted trigger condition into a full
     * AutomationWorkflowDto.
     */
    @SuppressWarnings("unchecked")
    private AutomationWorkflowDto toDto(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
        final List<AutomationWorkflowAction> actions = expertAutomationService.getActions(workflow);
        // Kept as a raw List because each integration returns its own DTO subtype, which is why
        // the method suppresses unchecked warnings.
        final List actionDtoList = actions.stream()
                .map(action -> modelClassToFacadeIntegrationBeans.get(action.getClass()).toDto(action)
                ).collect(Collectors.toList());
        return new AutomationWorkflowDto()
                .setId(workflow.getId())
                .setName(workflow.getName())
                .setDescription(workflow.getDescription())
                .setEnabled(workflow.getEnabled())
                .setTriggerCondition(
                        DtoHelperService.convertTo(ApiConstants.EXPERT_AUTOMATION_WORKFLOW_TRIGGER_CONDITION.class, workflow.getTriggerCondition())
                ).setActions(actionDtoList);
    }

    /**
     * Builds the short listing form from id, name, description, enabled flag and timestamps only,
     * so listing makes no per-workflow service call for actions.
     */
    private List<AutomationWorkflowShortDto> toDto(List<AutomationWorkflow> workflows) {
        return workflows.stream()
                .map(workflow -> new AutomationWorkflowShortDto()
                        .setId(workflow.getId())
                        .setName(workflow.getName())
                        .setDescription(workflow.getDescription())
                        .setEnabled(workflow.getEnabled())
                        .setAdded(workflow.getAdded())
                        .setUpdated(workflow.getUpdated())
                ).collect(Collectors.toList());
    }
}
