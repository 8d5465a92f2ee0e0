/*
 * Remote, permission-guarded endpoint that describes one registered remoting service. It finds the
 * service name in the remoting metadata ignoring case, locates the bean's interface with the same
 * simple name, and turns each method declared on that interface into a DTO. The DTO lists the
 * method's parameter names and types, its return type and its declared exceptions. Callable only
 * from the master tenant.
 */
package com.company.product.services.util.expert.api.facade;

import com.company.product.api.services.util.expert.api.ExpertApiManagement;
import com.company.product.api.services.util.expert.api.ExpertApiManagementException;
import com.company.product.api.services.util.expert.api.dto.MethodInfoDto;
import com.company.product.api.services.util.expert.api.dto.ParameterInfoDto;
import com.company.product.api.services.util.expert.api.dto.ServiceInfoDto;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExpertApiManagement.class)
public class ExpertApiFacade implements ExpertApiManagement {
	@Autowired
	private RemotingSupportService remotingSupportService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
	public ServiceInfoDto getServiceInfo(String serviceName) throws ExpertApiManagementException {
		try {
			ServiceInfoDto dto = new ServiceInfoDto();

			RemotingMetadata metadata = remotingSupportService.getMetadata();
			Map<String, Map<String, RemotingMethod>> services = metadata.getActions();
			// Keeps the name exactly as registered, so the DTO shows the registered casing even
			// when the caller used another one, e.g. "jobapi" yields "JobApi".
			for (String name : services.keySet()) {
				if (name.equalsIgnoreCase(serviceName)) {
					dto.setName(name);
					break;
				}
			}
			if (dto.getName() == null) {
				throw new ExpertApiManagementException();
			}
			// Uses the caller's original string, not the matched name.
			Object bean = remotingSupportService.getBeanFor(serviceName);
			Class[] interfaces = bean.getClass().getInterfaces();
			Class targetInterface = null;
			// Only interfaces implemented directly by the bean's runtime class are searched. The
			// interface must have the same simple name as the service, ignoring case.
			for (Class clazz : interfaces) {
				if (clazz.getSimpleName().equalsIgnoreCase(serviceName)) {
					targetInterface = clazz;
					break;
				}
			}
			if (targetInterface == null) {
				throw new ExpertApiManagementException();
			}
			List<MethodInfoDto> methods = new ArrayList<>();
			dto.setMethods(methods);
			// getDeclaredMethods returns only methods declared on this interface itself, not
			// inherited ones, in no guaranteed order.
			for (Method method : targetInterface.getDeclaredMethods()) {
				// Parameter names come from reflection, so they read arg0, arg1 and so on unless
				// the classes were compiled with parameter names kept.
				ParameterInfoDto[] parameters = Arrays.stream(method.getParameters())
						.map(it -> new ParameterInfoDto().setName(it.getName()).setType(it.getType().getCanonicalName())).toArray(ParameterInfoDto[]::new);
				String[] exceptions = Arrays.stream(method.getExceptionTypes()).map(Class::getCanonicalName).toArray(String[]::new);
				methods.add(new MethodInfoDto().setName(method.getName()).setParameters(parameters).setReturnType(method.getReturnType().getCanonicalName())
						.setExceptionTypes(exceptions));
			}
			return dto;
		} catch (Throwable t) {
			throw new ExpertApiManagementException(t);
		}
	}
}
