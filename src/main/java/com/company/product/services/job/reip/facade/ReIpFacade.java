/*
 * Exposes re-IP rule management over the remoting API: listing and reading rules, saving them,
 * checking and performing removal, and collecting the rules used by given jobs. Each public method
 * requires its own permission and wraps any failure in ReIpManagementException, so callers only
 * ever see that type. Reads go through the generic resolver and are mapped by two private toDto
 * overloads: short entries for lists and full detail for a single rule. Saving, removal checks,
 * removal and collection are delegated to ReIpService, and getRule is the shared lookup that turns
 * an unknown id into a validation failure before any service call.
 */
package com.company.product.services.job.reip.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.reip.ReIpManagement;
import com.company.product.api.services.job.reip.ReIpManagementException;
import com.company.product.api.services.job.reip.dto.ReIpRuleDto;
import com.company.product.api.services.job.reip.dto.ReIpRuleShortDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.job.reip.core.ReIpService;
import com.company.product.services.job.reip.core.call.SaveReIpRuleRequest;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.reip.core.model.ReIpRuleFilter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ReIpManagement.class)
public class ReIpFacade implements ReIpManagement {

	@Autowired
	private GenericResolver gr;
	@Autowired
	private ReIpService reIpService;
	@Autowired
	private DtoHelperService dtoHelperService;

	@RemotingApiMethod
	@Secured("PERMISSION_LIST_RE_IP_RULES")
	public ListResponse<ReIpRuleShortDto> list(final ListRequest request) throws ReIpManagementException {
		try {
			// With no request or no filter, the list falls back to a filter sorted by source IP,
			// so a null request still yields a result.
			final DataFilter df = request != null && request.getFilter() != null
					? request.getFilter() : DataFilter.createSortedBy(ReIpRuleFilter.SOURCE_IP);
			// The UI filter is converted into ReIpRuleFilter criteria; the result carries both the
			// matching rules and a total count.
			final ListResult<ReIpRule> listResult = gr.getList(ReIpRule.class,
					FilterUtils.convertCriteria(ReIpRuleFilter.class, df));
			final List<ReIpRuleShortDto> dtoList = toDto(listResult.getList());
			// The count passed on is the query's total count, not dtoList.size(), so the two can
			// differ.
			return new ListResponse<>(dtoList, listResult.getTotalCount().intValue());
		} catch (final Exception e) {
			throw new ReIpManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_RE_IP_RULES")
	public ReIpRuleDto get(final Long id) throws ReIpManagementException {
		try {
			// An unknown id makes getRule throw a ReIpManagementException, which the catch below
			// wraps again, so the caller gets one nested inside another.
			final ReIpRule rule = getRule(id);
			return toDto(rule);
		} catch (final Exception e) {
			throw new ReIpManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_RE_IP_RULES")
	public Long save(final ReIpRuleDto ruleDto) throws ReIpManagementException {
		try {
			ValidationUtils.assertNotNull(ruleDto, "common.error.empty.value", new Object[]{"ruleDto"});
			// The id may be null for a new rule or must be a valid id for an existing one; the
			// four address fields below are mandatory, while gateway, DNS servers and suffix are
			// passed on unchecked.
			ValidationUtils.assertNullOrValidId(ruleDto.getId(), "common.error.empty.value", new Object[]{"ruleDto.id"});
			ValidationUtils.assertNotEmpty(ruleDto.getSourceIp(), "common.error.empty.value", new Object[]{"ruleDto.sourceIp"});
			ValidationUtils.assertNotEmpty(ruleDto.getSourceSubnetMask(), "common.error.empty.value", new Object[]{"ruleDto.sourceSubnetMask"});
			ValidationUtils.assertNotEmpty(ruleDto.getTargetIp(), "common.error.empty.value", new Object[]{"ruleDto.targetIp"});
			ValidationUtils.assertNotEmpty(ruleDto.getTargetSubnetMask(), "common.error.empty.value", new Object[]{"ruleDto.targetSubnetMask"});

			// Every DTO field is copied into the request, including the optional ones, which may
			// be null.
			final SaveReIpRuleRequest request = new SaveReIpRuleRequest().setId(ruleDto.getId())
					.setSourceIp(ruleDto.getSourceIp()).setSourceSubnetMask(ruleDto.getSourceSubnetMask())
					.setTargetIp(ruleDto.getTargetIp()).setTargetSubnetMask(ruleDto.getTargetSubnetMask())
					.setDefaultGateway(ruleDto.getDefaultGateway()).setPrimaryDns(ruleDto.getPrimaryDns())
					.setSecondaryDns(ruleDto.getSecondaryDns()).setDnsSuffix(ruleDto.getDnsSuffix());
			// Returns the id the service reports for the saved rule.
			return reIpService.save(request);
		} catch (Exception e) {
			throw new ReIpManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_REMOVE_RE_IP_RULES")
	public OperationCheckResponseDto canRemove(final Long id) throws ReIpManagementException {
		try {
			// Unlike get, this method and remove validate the id before the lookup.
			ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
			final ReIpRule rule = getRule(id);
			// holder for the result computed inside the read callback
			final OperationCheckResponseDto[] responseDto = new OperationCheckResponseDto[1];
			// The check runs inside the resolver's read callback; a lambda cannot assign a local
			// variable, so the result leaves it through the one-element array.
			gr.read(() -> {
				final OperationCheckResponse response = reIpService.canRemove(rule);
				// The DTO is built from the blocking items and owning job that the service
				// reports.
				responseDto[0] = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
			});
			return responseDto[0];
		} catch (Exception e) {
			throw new ReIpManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_REMOVE_RE_IP_RULES")
	public void remove(final Long id) throws ReIpManagementException {
		try {
			ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
			final ReIpRule rule = getRule(id);
			// Removal goes straight to the service; canRemove is a separate call and is not
			// invoked here.
			reIpService.remove(rule);
		} catch (Throwable t) {
			// Throwable is caught here, so errors as well as exceptions reach the caller as
			// ReIpManagementException.
			throw new ReIpManagementException(t);
		}
	}

	@RemotingApiMethod
	@Secured("PERMISSION_MANAGE_RE_IP_RULES")
	public List<ReIpRuleShortDto> collectReipRulesFromJobs(Long[] jobIds) throws ReIpManagementException {
		try {
			// The job id array is passed to the service as given, without validation here.
			List<ReIpRule> reIpRules = reIpService.collectReipRulesFromJobs(jobIds);
			return toDto(reIpRules);
		} catch (Exception e) {
			throw new ReIpManagementException(e);
		}
	}

	/**
	 * Shared lookup for get, canRemove and remove; a null from the resolver fails the not-null
	 * check with the "common.no.item" key.
	 */
	private ReIpRule getRule(final Long id) throws ReIpManagementException {
		try {
			final ReIpRule instance = gr.get(ReIpRule.class, id);
			ValidationUtils.assertNotNull(instance, "common.no.item", new Object[0]);
			return instance;
		} catch (Exception e) {
			throw new ReIpManagementException(e);
		}
	}

	/**
	 * Short DTOs carry only id, source IP and target IP, in the input order; three rules give
	 * three entries. Null or empty input returns the immutable Collections.emptyList().
	 */
	private List<ReIpRuleShortDto> toDto(final List<ReIpRule> list) {
		if (list != null && !list.isEmpty()) {
			final List<ReIpRuleShortDto> dtoList = new ArrayList<>(list.size());
			for (final ReIpRule rule : list) {
				final ReIpRuleShortDto dto = new ReIpRuleShortDto().setId(rule.getId())
						.setSourceIp(rule.getSourceIp()).setTargetIp(rule.getTargetIp());
				dtoList.add(dto);
			}
			return dtoList;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Copies all nine rule fields into the full DTO; the rule must not be null, which getRule
	 * ensures for get.
	 */
	private ReIpRuleDto toDto(final ReIpRule rule) {
		return new ReIpRuleDto().setId(rule.getId()).setSourceIp(rule.getSourceIp())
				.setSourceSubnetMask(rule.getSourceSubnetMask()).setTargetIp(rule.getTargetIp())
				.setTargetSubnetMask(rule.getTargetSubnetMask()).setDefaultGateway(rule.getDefaultGateway())
				.setPrimaryDns(rule.getPrimaryDns()).setSecondaryDns(rule.getSecondaryDns())
				.setDnsSuffix(rule.getDnsSuffix());
	}

}
