/*
 * Contract between the monitoring feature and its backing service. It covers lifecycle calls
 * (start, save, cleanup, delete all), chart and count queries keyed by an item vid, dates, data
 * point type and counter type, and lookups of monitored ids, vids and objects. Every method
 * declares the checked MonitoringServiceIntegrationException, so each call must catch or rethrow
 * it. Dates are Joda-Time DateTime values.
 */
package com.company.product.services.monitoring.metric.core.integration;

import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;

import java.util.List;

import org.joda.time.DateTime;

public interface MonitoringServiceIntegration {

	void startMonitoring() throws MonitoringServiceIntegrationException;

	/**
	 * Everything to persist travels in the request object; no separate id or tenant is passed.
	 */
	void save(SaveMonitoringRequest saveMonitoringRequest) throws MonitoringServiceIntegrationException;

	void cleanupData() throws MonitoringServiceIntegrationException;

	/**
	 * Chart query for one vid between startDate and endDate, narrowed by the two
	 * MonitoringCollectedData enums.
	 */
	MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime startDate, DateTime endDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
	                                                      MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException;

	/**
	 * Same query with an extra int point argument that the five-argument overload lacks.
	 */
	MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime startDate, DateTime endDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
	                                                      MonitoringCollectedData.COUNTER_TYPE counterType, int point) throws MonitoringServiceIntegrationException;

	/**
	 * Returns dates rather than chart points, with its filters wrapped in the request object.
	 */
	List<DateTime> collectValidDates(CollectValidDatesRequest collectValidDatesRequest) throws MonitoringServiceIntegrationException;

	/**
	 * Same arguments as the five-argument line-chart query, but it returns a primitive int count.
	 */
	int getMonitoringCollectedDataCount(String vid, DateTime startDate, DateTime endDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
	                                    MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException;

	/**
	 * Unlike the line-chart queries, this one takes no date range.
	 */
	MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String vid, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
	                                                                   MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException;

	/**
	 * Returns numeric ids, while the vid lookups return strings.
	 */
	List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException;

	/**
	 * Takes the server type as a plain String.
	 */
	List<MonitoringObject> getMonitoredObjects(String serverType) throws MonitoringServiceIntegrationException;

	GetMonitoringResponse getMonitoringDto() throws MonitoringServiceIntegrationException;

	List<String> getLicensedItemVids() throws MonitoringServiceIntegrationException;

	int getMonitoringItemCount() throws MonitoringServiceIntegrationException;

	boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException;

	/**
	 * Takes a discovery item and returns only its Identifiable view.
	 */
	Identifiable getFakeDependentMonitoringByDi(DiscoveryItem discoveryItem) throws MonitoringServiceIntegrationException;

	List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException;

	List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException;

	/**
	 * Checks one virtualId and returns a primitive boolean.
	 */
	boolean isMonitoringItem(String virtualId) throws MonitoringServiceIntegrationException;

	/**
	 * Its filters arrive in a request object, like collectValidDates.
	 */
	DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException;

	/**
	 * Takes the tenant as a String id and the count as a boxed Integer, which may be null.
	 */
	void processExceedMonitoringItem(String tenantId, Integer count) throws MonitoringServiceIntegrationException;

	void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException;

	MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException;

	/**
	 * Keyed by a report id given as a boxed Integer.
	 */
	MonitoringDonutChartResponse getInfraDonutChartData(Integer reportId) throws MonitoringServiceIntegrationException;

	/**
	 * Keyed by an infra id given as a boxed Integer.
	 */
	HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer infraId) throws MonitoringServiceIntegrationException;

}
