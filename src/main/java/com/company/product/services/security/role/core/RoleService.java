/*
 * Reads, validates and changes roles on behalf of the master tenant, doing lookups and counts
 * through gr and passing each change of stored roles to manageRoleOperation. Every public method
 * is marked RunAsMasterTenant and wraps any Throwable in a RoleServiceException, including one it
 * threw itself. create and update first call isRoleNameExistedBefore and only go on to
 * manageRoleOperation when no clashing name is found. getRole and getReferenceToRole count the
 * users and AD groups that are not deleted and point at a role.
 */
package com.company.product.services.security.role.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.role.dto.RoleDetailDto;
import com.company.product.api.services.userrole.role.dto.RoleInfoForActionDto;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.core.operation.ManageRoleOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleService {
	@Autowired
	private GenericResolver gr;
	@Autowired
	private ManageRoleOperation manageRoleOperation;

	/**
	 * Loads the role by id and hands it to the caller's function, so a failure inside that
	 * function is wrapped as well.
	 */
	@RunAsMasterTenant
	public <T> T getRoleInfo(final Long id, Function<Role, T> function) throws RoleServiceException {
		try {
			final Role role = gr.get(Role.class, id);
			return function.apply(role);
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Fetches every role of the given type with no extra restriction and maps each one through the
	 * function, keeping the order the resolver returns.
	 */
	@RunAsMasterTenant
	public <T> List<T> getRolesByType(final Role.TYPE type, Function<Role, T> function) throws RoleServiceException {
		try {
			final List<Role> lists = gr.getMultipleByAttribute(Role.class, null, "type", type);
			return lists.stream().map(item -> function.apply(item)).collect(Collectors.toList());
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Builds the detail view of one role: its fields, tenant, counts of live users and AD groups,
	 * and whether those references come from more than one tenant.
	 */
	@RunAsMasterTenant
	public RoleDetailDto getRole(Long id) throws RoleServiceException {
		try {
			final Role role = gr.get(Role.class, id);

			// Boolean.TRUE.equals makes a null administrator flag read as false.
			RoleDetailDto dto = (new RoleDetailDto())
					.setId(role.getId())
					.setName(role.getName())
					.setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, role.getTenantType()))
					.setDescription(role.getDescription())
					.setAdministrator((Boolean.TRUE.equals(role.getAdministrator())))
					.setPermissions(role.getPermissions().toArray(new String[0]));

			if (role.getTenant() != null) {
				// The role's tenant is passed through gr.reattach inside readAndReturn, and only
				// the returned object is used for the uuid and name.
				Tenant tenant = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						return (T) gr.reattach(role.getTenant());
					}
				});
				dto.setTenantUuid(tenant.getUuid());
				dto.setTenantName(tenant.getName());
			} else if (Role.TENANT_TYPE.MASTER == role.getTenantType()) {
				// A master role with no tenant gets uuid "0", the same marker fromDifferentTenants
				// uses for a null tenant.
				dto.setTenantUuid("0");
			}

			// These criteria are kept so that the later list query returns the same users the
			// count covered.
			final ArrayList<FilterCriterion> criteria = new ArrayList<>();
			final FilterCriterion userFilter1 = FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED);
			criteria.add(userFilter1);
			final FilterCriterion userFilter2 = FilterCriterion.create("role", FilterCriterion.TYPE.EQ, role);
			criteria.add(userFilter2);
			dto.setNumberUsers(gr.getInstanceCount(User.class, Filter.create(criteria)));

			final ArrayList<FilterCriterion> criteria2 = new ArrayList<>();
			final FilterCriterion adGroupFilter1 = FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, ADGroup.STATE.DELETED);
			criteria2.add(adGroupFilter1);
			final FilterCriterion adGroupFilter2 = FilterCriterion.create("role", FilterCriterion.TYPE.EQ, role);
			criteria2.add(adGroupFilter2);
			dto.setNumberADGroups(gr.getInstanceCount(ADGroup.class, Filter.create(criteria2)));

			// Only a role shared by all tenants can be referenced from more than one tenant
			if (dto.getNumberUsers() + dto.getNumberADGroups() > 1 && Role.TENANT_TYPE.ALL == role.getTenantType()) {
				// Loading starts only when there are at least two references, e.g. one user in
				// tenant A and one AD group in tenant B gives true.
				List<User> users = gr.getList(User.class, Filter.create(criteria)).getList();
				List<ADGroup> adGroups = gr.getList(ADGroup.class, Filter.create(criteria2)).getList();
				List<Tenant> tenants = users.stream().map(User::getTenant).collect(Collectors.toList());
				tenants.addAll(adGroups.stream().map(ADGroup::getTenant).collect(Collectors.toList()));
				dto.setHasReferenceFromMultiTenants(fromDifferentTenants(tenants));
			}

			return dto;
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Tells whether another role already uses the name, compared ignoring case; a non-null id is
	 * the role being edited and never counts as a clash.
	 */
	@RunAsMasterTenant
	@Transactional(readOnly = true)
	public boolean isRoleNameExistedBefore(final Long id, final String name, final String tenantUuid) throws RoleServiceException {
		try {
			final Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
			List<Role> roles = gr.getMultipleByAttribute(Role.class, Restriction.ignoreCaseEq(), "name", name);
			if (roles.size() == 0) {
				return false;
			}

			// When the uuid resolves to a tenant, only roles owned by that tenant stay in the
			// list.
			if (tenant != null) {
				roles = roles.stream().filter(role -> tenant.equals(role.getTenant())).collect(Collectors.toList());
			}

			// With multitenancy off, or for a tenant other than the master one, any remaining role
			// clashes.
			if (!MultitenancyInfoService.isMultitenancyModeEnabled()
					|| (tenant != null && !MultitenancyInfoService.isMasterTenant(tenantUuid))) {
				return id == null ? roles.size() > 0 : roles.stream().anyMatch(role -> !role.getId().equals(id));
			}

			if (id != null) {
				roles = roles.stream().filter(role -> !role.getId().equals(id)).collect(Collectors.toList());
			}

			// Otherwise, a null uuid clashes only with ALL-type roles and a given uuid only with
			// MASTER-type roles; e.g. a MASTER role "Ops" and an ALL role "Ops" with a null uuid
			// give true, but false once the id of the ALL role is passed.
			return roles.stream().anyMatch(role -> tenantUuid == null ? Role.TENANT_TYPE.ALL == role.getTenantType()
					: Role.TENANT_TYPE.MASTER == role.getTenantType());
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Passes a null id, so any role with the same name in scope is a clash; the whole call rolls
	 * back on any Throwable.
	 */
	@RunAsMasterTenant
	@Transactional(rollbackFor = Throwable.class)
	public Long create(CreateRoleRequest request) throws RoleServiceException {
		try {
			if (isRoleNameExistedBefore(null, request.getName(), request.getTenantUuid())) {
				throw new RoleServiceException(Lang.get("services.role.name.has.been.used"));
			}
			return manageRoleOperation.createRole(request);
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * The role's own id goes into the check so that keeping its current name is not a clash.
	 */
	@RunAsMasterTenant
	@Transactional(rollbackFor = Throwable.class)
	public void update(UpdateRoleRequest request) throws RoleServiceException {
		try {
			if (isRoleNameExistedBefore(request.getId(), request.getName(), request.getTenantUuid())) {
				throw new RoleServiceException(Lang.get("services.role.name.has.been.used"));
			}
			manageRoleOperation.updateRole(request);
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * No name check is done here before cloning.
	 */
	@RunAsMasterTenant
	@Transactional(rollbackFor = Throwable.class)
	public void cloneRole(CloneRoleRequest request) throws RoleServiceException {
		try {
			manageRoleOperation.cloneRole(request);
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Counts the users and AD groups that are not deleted and point at the role, plus the roles
	 * visible for the tenant.
	 */
	@RunAsMasterTenant
	@Transactional(readOnly = true)
	public RoleInfoForActionDto getReferenceToRole(final Long roleId, final String tenantUuid, final ApiConstants.TENANT_TYPE tenantType)
			throws RoleServiceException {
		try {
			// Both conditions sit inside a single AND criterion for each entity type.
			FilterCriterion userFilter = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
			userFilter.setCriteria(Arrays.asList(
					FilterCriterion.create("role.id", FilterCriterion.TYPE.EQ, roleId),
					FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED)
			));
			ArrayList<FilterCriterion> userCri = new ArrayList<>();
			userCri.add(userFilter);

			FilterCriterion groupFilter = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
			groupFilter.setCriteria(Arrays.asList(
					FilterCriterion.create("role.id", FilterCriterion.TYPE.EQ, roleId),
					FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, ADGroup.STATE.DELETED)
			));
			ArrayList<FilterCriterion> groupCri = new ArrayList<>();
			groupCri.add(groupFilter);

			RoleInfoForActionDto roleInfoForActionDto = new RoleInfoForActionDto()
					.setNumberUsers(gr.getInstanceCount(User.class, Filter.create(userCri)))
					.setNumberADGroups(gr.getInstanceCount(ADGroup.class, Filter.create(groupCri)));

			// With no tenant type, every role is counted; otherwise createFilter limits the count.
			if (tenantType == null) {
				roleInfoForActionDto.setNumberRolesInTenant(gr.getInstanceCount(Role.class));
			} else {
				ArrayList<FilterCriterion> criteria = new ArrayList<>();
				criteria.add(createFilter(gr.getByUuid(Tenant.class, tenantUuid), tenantType));

				roleInfoForActionDto.setNumberRolesInTenant(gr.getInstanceCount(Role.class, Filter.create(criteria)));
			}

			return roleInfoForActionDto;
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Lists the roles a tenant may use; with a null tenant type it returns all roles, with no
	 * license or built-in filtering.
	 */
	@RunAsMasterTenant
	@Transactional(readOnly = true)
	public List<Role> getRolesByTenant(final String tenantUuid, final ApiConstants.TENANT_TYPE tenantType, boolean ignoreSomeBuiltinRole)
			throws RoleServiceException {
		try {
			if (tenantType == null) {
				return gr.getAll(Role.class);
			}

			ArrayList<FilterCriterion> criteria = new ArrayList<>();
			criteria.add(createFilter(gr.getByUuid(Tenant.class, tenantUuid), tenantType));
			// Roles disabled by an unsupported license are left out.
			criteria.add(FilterCriterion.create("isDisabledByUnsupportedLicense", FilterCriterion.TYPE.NEQ, true));

			if (ignoreSomeBuiltinRole) {
				// The OR keeps a role if its id is not one of the four listed or it is not built
				// in, so those ids are removed only when they are built-in roles.
				criteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.OR)
					.setCriteria(Arrays.asList(
							FilterCriterion.create("id", FilterCriterion.TYPE.NIN, Arrays.asList(
									Role.BACKUP_OPERATOR_ROLE,
									Role.RECOVERY_OPERATOR_ROLE,
									Role.SELF_SERVICE_ADMIN_ROLE_ID,
									Role.SELF_SERVICE_USER_ROLE_ID)
							),
							FilterCriterion.create("isBuiltin", FilterCriterion.TYPE.NEQ, true)
					)));
			}

			// Outside a remote tenant the remote tenant role is excluded; an OR with one member
			// acts as that member alone.
			if (!MultitenancyInfoService.isRemoteTenant()) {
				criteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.OR)
					.setCriteria(Arrays.asList(
							FilterCriterion.create("id", FilterCriterion.TYPE.NIN, Arrays.asList(
									Role.REMOTE_TENANT_ROLE)
							)
					)));
			}

			return gr.getList(Role.class, Filter.create(criteria)).getList();
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Users and AD groups are moved to the new role before the old one is deleted, so nothing
	 * refers to it at deletion, and any failure rolls all three steps back.
	 */
	@RunAsMasterTenant
	@Transactional(rollbackFor = Throwable.class)
	public void deleteRole(DeleteRoleRequest request) throws RoleServiceException {
		try {
			manageRoleOperation.assignNewRoleForUsers(request.getOldRoleId(), request.getNewRoleId());
			manageRoleOperation.assignNewRoleForADGroups(request.getOldRoleId(), request.getNewRoleId());
			manageRoleOperation.deleteRole(request.getOldRoleId());
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * Moves both users and AD groups from the old role to the new one without deleting the old
	 * role.
	 */
	@RunAsMasterTenant
	@Transactional(rollbackFor = Throwable.class)
	public void changeNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleServiceException {
		try {
			manageRoleOperation.assignNewRoleForUsers(oldRoleId, newRoleId);
			manageRoleOperation.assignNewRoleForADGroups(oldRoleId, newRoleId);
		} catch (Throwable t) {
			throw new RoleServiceException(t);
		}
	}

	/**
	 * ALL matches only ALL-type roles, MASTER matches any role that is not NORMAL, and NORMAL
	 * matches ALL-type roles or roles owned by the tenant; callers rule out a null type before
	 * calling.
	 */
	private FilterCriterion createFilter(final Tenant tenant, ApiConstants.TENANT_TYPE tenantType) {
		switch (tenantType) {
			case ALL:
				return FilterCriterion.create("tenantType", FilterCriterion.TYPE.EQ, Role.TENANT_TYPE.ALL);
			case MASTER:
				return FilterCriterion.create("tenantType", FilterCriterion.TYPE.NEQ, Role.TENANT_TYPE.NORMAL);
			case NORMAL:
				FilterCriterion filters = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
				filters.setCriteria(Arrays.asList(
						FilterCriterion.create("tenantType", FilterCriterion.TYPE.EQ, Role.TENANT_TYPE.ALL),
						FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
				));
				return filters;
			default:
				throw new FeatureNotSupportedException();
		}
	}

	/**
	 * Collects distinct tenant uuids, with a null tenant counted as "0", and stops after two are
	 * found; e.g. [A, null, A] gives {A, "0"} and true, while [A, A] gives false.
	 */
	private boolean fromDifferentTenants(List<Tenant> tenants) {
		Set<String> tenantUuids = new HashSet<>(2);
		for (Tenant tenant : tenants) {
			if (tenantUuids.size() > 1) {
				break;
			}
			if (tenant != null) {
				tenantUuids.add(gr.reattach(tenant).getUuid());
			} else {
				tenantUuids.add("0");
			}
		}
		return tenantUuids.size() > 1;
	}
}
