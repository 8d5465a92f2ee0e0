/*
 * Builds authenticated REST clients for a hypervisor cluster's management API and wraps the
 * generated API classes that read VMs, hosts, clusters, networks and storage containers by UUID. A
 * client is built from the connection details in a discovery item or host info, either directly or
 * after reattaching a persisted entity through a GenericResolver. Failures from these calls are
 * classified by root cause into entity conditions or an authorization check. Asynchronous tasks
 * are polled until they leave the queued or running state. The other helpers convert power states
 * in both directions, parse numeric map values, check version support and format task failure
 * reasons.
 */
package com.company.product.hypervisors.nutanix.util;

import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.TasksApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoErgonMetaResponseDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.text.MessageFormat;
import java.util.Map;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.auth.HttpBasicAuth;

public class NutanixUtils {
	/**
	 * Timeouts in milliseconds applied to every client built here: 30 s to connect, and 60 s each
	 * for reads and writes.
	 */
	private static final int CONNECTION_TIMEOUT = 30_000;
	private static final int READ_TIMEOUT = 60_000;
	private static final int WRITE_TIMEOUT = 60_000;
	/**
	 * Default limit for waitForTask: 15 minutes, or 900000 ms. At a WAIT_RATE of 5000 ms that
	 * allows 180 polls.
	 */
	private static final int TIMEOUT_ASYNC_JOB = 15 * 60 * 1000;
	private static final int WAIT_RATE = 5_000;
	private static final int HTTP500 = 500;
	private static final int HTTP401 = 401;

	/**
	 * Text markers that the condition and authorization checks below look for in API error
	 * messages and response bodies.
	 */
	private static final String INTERNAL_SERVER_ERROR = "Internal Server Error";
	private static final String DOES_NOT_EXIST = "does not exist";
	private static final String NOT_AUTHORIZED = "unauthorized";

	/**
	 * Runs inside gr.readAndReturn and reads the discovery item from the entity that gr.reattach
	 * returns, not from the instance passed in, so the connection details come from the resolver's
	 * copy of the entity. The result is the ApiClient2 built by the discovery-item overload, cast
	 * to the closure's generic return type.
	 */
	public static <T extends DiscoveryItemAware<NutanixDiscoveryItem> & Identifiable>
	ApiClient2 createApiClient(GenericResolver gr, T entity) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				DiscoveryItemAware<NutanixDiscoveryItem> localEntity = gr.reattach(entity);
				return (T) createApiClient(localEntity.getDiscoveryItem());
			}
		});
	}

	/**
	 * Uses the item's host, port and credentials as they stand; nothing here checks for missing
	 * values.
	 */
	public static ApiClient2 createApiClient(NutanixDiscoveryItem discoveryItem) {
		String host = discoveryItem.getHost();
		Integer port = discoveryItem.getPort();

		return createApiClient(host, port, discoveryItem.getUsername(), discoveryItem.getPassword());
	}

	/**
	 * Takes the same inputs as createApiClient, but the client it returns targets the v0.8 image
	 * path instead of the v2.0 gateway path.
	 */
	public static ApiClient2 createImageApiClient(NutanixDiscoveryItem discoveryItem) {
		String host = discoveryItem.getHost();
		Integer port = discoveryItem.getPort();

		return createImageApiClient(host, port, discoveryItem.getUsername(), discoveryItem.getPassword());
	}

	public static ApiClient2 createApiClient(NutanixHypervisorHostInfo hostInfo) {
		String host = hostInfo.getHost();
		Integer port = hostInfo.getPort();
		String username = hostInfo.getUsername();
		String password = hostInfo.getPassword();

		return createApiClient(host, port, username, password);
	}

	/**
	 * Every client gets the same timeouts, TLS setting and basic credentials. Only the base path
	 * differs from createImageApiClient, so a change to either method must be made in the other as
	 * well.
	 */
	private static ApiClient2 createApiClient(String host, Integer port, String username, String password) {
		ApiClient2 client = new ApiClient2();

		// The port is turned into a string first because MessageFormat would format a raw Integer
		// with locale grouping, giving "9,440" instead of "9440". A null port becomes the text
		// "null".
		client.setBasePath(MessageFormat.format("https://{0}:{1}/PrismGateway/services/rest/v2.0", host, String.valueOf(port)));
		client.setConnectTimeout(CONNECTION_TIMEOUT);
		client.setReadTimeout(READ_TIMEOUT);
		client.setWriteTimeout(WRITE_TIMEOUT);

		client.setVerifyingSsl(false);

		HttpBasicAuth basicAuth = new HttpBasicAuth();
		basicAuth.setUsername(username);
		basicAuth.setPassword(password);

		// Credentials are registered under the key "basic" in the client's authentication map
		// rather than set on the client directly.
		client.getAuthentications()
				.put("basic", basicAuth);

		return client;
	}

	private static ApiClient2 createImageApiClient(String host, Integer port, String username, String password) {
		ApiClient2 client = new ApiClient2();

		client.setBasePath(MessageFormat.format("https://{0}:{1}/api/nutanix/v0.8", host, String.valueOf(port)));
		client.setConnectTimeout(CONNECTION_TIMEOUT);
		client.setReadTimeout(READ_TIMEOUT);
		client.setWriteTimeout(WRITE_TIMEOUT);

		client.setVerifyingSsl(false);

		HttpBasicAuth basicAuth = new HttpBasicAuth();
		basicAuth.setUsername(username);
		basicAuth.setPassword(password);

		client.getAuthentications()
				.put("basic", basicAuth);

		return client;
	}

	/**
	 * Builds a fresh client from the VM's stored discovery item on every call, then fetches the VM
	 * without disk or NIC details.
	 */
	public static GetDtoUhuraVmConfigDTO getVm(GenericResolver gr, VirtualMachine vm) throws Exception {
		ApiClient2 apiClient = createApiClient(gr, vm);
		return getVm(apiClient, vm.getUuid());
	}

	public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, VirtualMachine vm)
			throws ApiException {

		return getVm(apiClient, vm.getUuid());
	}

	/**
	 * Both false flags leave disk and NIC details out of the response; use the four-argument
	 * overload when those are needed.
	 */
	public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, String vmUuid)
			throws ApiException {

		VmsApi vmsApi = new VmsApi(apiClient);
		return vmsApi.getVM(vmUuid, false, false);
	}

	public static GetDtoUhuraVmConfigDTO getVm(ApiClient2 apiClient, String vmUuid, boolean includeVmDisk, boolean
			includeVmNic) throws ApiException {

		VmsApi vmsApi = new VmsApi(apiClient);
		return vmsApi.getVM(vmUuid, includeVmDisk, includeVmNic);
	}

	/**
	 * Each lookup below wraps the given client in a new API object and passes only the entity's
	 * UUID. Where the generated method takes a second argument, it receives null.
	 */
	public static GetDtoApplianceConfigurationNodeDTO getHost(ApiClient2 apiClient, NutanixHost host)
			throws ApiException {

		HostsApi hostsApi = new HostsApi(apiClient);
		return hostsApi.getHost(host.getUuid(), null);
	}

	public static GetDtoApplianceConfigurationClusterDTO getCluster(ApiClient2 apiClient, NutanixCluster cluster) throws ApiException {
		ClustersApi clustersApi = new ClustersApi(apiClient);
		return clustersApi.getCluster(cluster.getUuid(), null);
	}

	public static GetDtoAcropolisNetworkConfigDTO getNetwork(ApiClient2 apiClient, Network network) throws ApiException {
		NetworksApi networksApi = new NetworksApi(apiClient);
		return networksApi.getNetwork(network.getUuid());
	}

	public static GetDtoApplianceConfigurationContainerDTO getStorageContainer(ApiClient2 apiClient, StorageContainer
			storageContainer) throws ApiException {

		StorageContainersApi storageContainersApi = new StorageContainersApi(apiClient);
		return storageContainersApi.getContainer(storageContainer.getUuid(), null);
	}

	/**
	 * Classifies by the root cause only. An ApiException with code 500, or one whose message
	 * contains INTERNAL_SERVER_ERROR whatever its code, yields NOT_FOUND. Any other cause, such as
	 * a 404 or an I/O error, stays INACCESSIBLE.
	 */
	public static Hierarchical.CONDITION resolveVmCondition(Throwable throwable) {
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;

		Throwable cause = Utils.getRootCause(throwable);
		if (cause instanceof ApiException) {
			if (((ApiException) cause).getCode() == HTTP500 ||
					cause.getMessage() != null && cause.getMessage()
							.contains(INTERNAL_SERVER_ERROR)) {
				condition = Hierarchical.CONDITION.NOT_FOUND;
			}
		}

		return condition;
	}

	/**
	 * Stricter than resolveVmCondition: NOT_FOUND needs both code 500 and a response body
	 * containing DOES_NOT_EXIST. A 500 with a null or different body stays INACCESSIBLE.
	 */
	public static Hierarchical.CONDITION resolveContainerCondition(Throwable throwable) {
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;

		Throwable cause = Utils.getRootCause(throwable);
		if (cause instanceof ApiException) {
			ApiException apiCause = (ApiException) cause;
			String responseBody = apiCause.getResponseBody();
			if (apiCause.getCode() == HTTP500 &&
					responseBody != null && responseBody.contains(DOES_NOT_EXIST)) {
				condition = Hierarchical.CONDITION.NOT_FOUND;
			}
		}

		return condition;
	}

	/**
	 * True only when the root cause is an ApiException with code 401 and a message that contains
	 * "unauthorized" in any letter case. A 401 with no message returns false.
	 */
	public static boolean isNotAuthorizedException(Throwable throwable) {
		Throwable cause = Utils.getRootCause(throwable);

		boolean result = false;
		if (cause instanceof ApiException) {
			ApiException apiCause = (ApiException) cause;
			String message = apiCause.getMessage();
			if (apiCause.getCode() == HTTP401 && message != null && message.toLowerCase().contains(NOT_AUTHORIZED)) {
				result = true;
			}
		}

		return result;
	}

	public static GetDtoErgonTaskDTO waitForTask(String taskUuid,
												 @N StopListener stopListener, ApiClient2 apiClient)
			throws NutanixDiscoveryServiceException, TimeoutException, InterruptedException, ApiException,
			ExecutionStoppedException {

		return waitForTask(taskUuid, TIMEOUT_ASYNC_JOB, stopListener, apiClient);
	}

	/**
	 * Polls the task until its status is neither QUEUED nor RUNNING and returns that task DTO with
	 * whatever status it then has, so callers must inspect the status. Throws
	 * NutanixDiscoveryServiceException for a null or empty UUID, and ExecutionStoppedException
	 * when the optional listener reports a stop.
	 */
	public static GetDtoErgonTaskDTO waitForTask(String taskUuid, int timeout, @N StopListener stopListener, ApiClient2 apiClient) throws
			NutanixDiscoveryServiceException, TimeoutException, InterruptedException, ApiException,
			ExecutionStoppedException {

		if (taskUuid == null || taskUuid.isEmpty()) {
			throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.util.task.wait.argument"));
		}

		TasksApi tasksApi = new TasksApi(apiClient);

		int elapsed = 0;
		while (true) {
			// Time is counted in WAIT_RATE steps, not by the clock, and is checked before each
			// sleep, so the wait can exceed the limit by up to one step plus request time. With a
			// timeout of 7000, polls happen at 5000 and 10000, and the next check throws. A
			// timeout of 0 throws before any poll.
			if (elapsed >= timeout) {
				throw new TimeoutException();
			}

			if (stopListener != null) {
				if (stopListener.isStopped()) {
					throw new ExecutionStoppedException();
				}
			}

			// The first query comes only after one full WAIT_RATE sleep, so even a finished task
			// costs at least 5 s. An interrupt during the sleep ends the wait with
			// InterruptedException.
			Thread.sleep(WAIT_RATE);
			elapsed += WAIT_RATE;
			GetDtoErgonTaskDTO task = tasksApi.getTask(taskUuid, false);
			GetDtoErgonTaskDTO.ProgressStatusEnum progressStatus = task.getProgressStatus();

			switch (progressStatus) {
			case QUEUED:
			case RUNNING:
				continue;
			default:
				return task;
			}
		}
	}

	/**
	 * Missing or empty values yield 0, so an absent value and zero look the same. "12" gives 12,
	 * and non-numeric text throws NumberFormatException.
	 */
	public static Integer getIntegerValue(Map<String, String> map, String key) {
		String value = map.get(key);
		return value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;
	}

	/**
	 * Same rules as getIntegerValue, producing a Long.
	 */
	public static Long getLongValue(Map<String, String> map, String key) {
		String value = map.get(key);
		return value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
	}

	/**
	 * Collapses the detailed states into four. Null and UNKNOWN map to UNKNOWN, MIGRATING counts
	 * as ON and PAUSED as SUSPENDED. Every transitional state, including POWERING_ON and RESUMING,
	 * counts as OFF. A constant not listed here raises FeatureNotSupportedException.
	 */
	public static VmSummaryProvider.POWER_STATE fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum
			                                                                  powerState) {

		VmSummaryProvider.POWER_STATE resultingPowerState;
		if (powerState == null) {
			resultingPowerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
		} else {
			switch (powerState) {
			case UNKNOWN:
				resultingPowerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
				break;
			case ON:
			case MIGRATING:
				resultingPowerState = VmSummaryProvider.POWER_STATE.ON;
				break;
			case PAUSED:
			case SUSPENDED:
				resultingPowerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
				break;
			case SHUTTING_DOWN:
			case POWERING_ON:
			case OFF:
			case POWERING_OFF:
			case PAUSING:
			case RESUMING:
			case RESETTING:
			case SUSPENDING:
				resultingPowerState = VmSummaryProvider.POWER_STATE.OFF;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported power state: " + powerState);
			}
		}

		return resultingPowerState;
	}

	/**
	 * Only ON, OFF and SUSPENDED have a transition; UNKNOWN and anything else raise
	 * FeatureNotSupportedException.
	 */
	public static CreateDtoUhuraVMPowerStateDTO.TransitionEnum toNutanixPowerState(
			VmSummaryProvider.POWER_STATE powerState) {

		CreateDtoUhuraVMPowerStateDTO.TransitionEnum resultingPowerState;
		switch (powerState) {
		case ON:
			resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON;
			break;
		case OFF:
			resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.OFF;
			break;
		case SUSPENDED:
			resultingPowerState = CreateDtoUhuraVMPowerStateDTO.TransitionEnum.SUSPEND;
			break;
		default:
			throw new FeatureNotSupportedException("unsupported power state: " + powerState);
		}

		return resultingPowerState;
	}

	/**
	 * Delegates parsing to the controller-side utility's getVersion, the same parser
	 * isSupportedVersion uses.
	 */
	public static Long extractHwVersion(String version) {
		return com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version);
	}

	public static boolean isBelowMinimumSupportedVersion(String version) {
		return false;
	}

    /**
     * When the parsed version is in date form, it is supported only at or above 20210614.
     * Otherwise the raw string must start with one of SUPPORTED_VERSION_PREFIXES. The parse runs
     * twice, once for the format test and once for the comparison.
     */
    public static boolean isSupportedVersion(String version) {
        if (com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.isDateFormatVersion(com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version))) {
            return com.nakivo.nbr.controller.nutanix.utils.NutanixUtils.getVersion(version) >= 20210614L;
        }

        for (String supportedVersionPrefix : NutanixConstants.SUPPORTED_VERSION_PREFIXES) {
            if (version.startsWith(supportedVersionPrefix)) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Falls back to the localized "common.na" text when there is no task or no meta response.
	 * Otherwise it formats the meta response's error code and detail into the localized reason
	 * message.
	 */
	public static String getTaskFailReason(GetDtoErgonTaskDTO taskDto) {
		String reason;

		if (taskDto == null || taskDto.getMetaResponse() == null) {
			reason = Lang.get("common.na");

		} else {
			GetDtoErgonMetaResponseDTO metaResponse = taskDto.getMetaResponse();
			reason = Lang.get("nutanix.services.util.task.reason",
					metaResponse.getErrorCode(),
					metaResponse.getErrorDetail());
		}

		return reason;
	}
}
