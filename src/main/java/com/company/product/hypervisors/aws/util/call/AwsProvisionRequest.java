/*
 * Holds the parameters for a single AWS provisioning call: account info, image, instance type and
 * name, placement by zone, VPC and subnet, an inbound filter, ports and tags. It extends a numeric
 * progress-reporting request, so the call can also report progress through this object. Every
 * setter returns this, so a caller builds the whole request in one chained expression. toString
 * lists every field on its own line and then appends the parent's text.
 */
package com.company.product.hypervisors.aws.util.call;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.services.core.request.AbstractNumericProgressReportingRequest;

import java.util.Map;

public class AwsProvisionRequest extends AbstractNumericProgressReportingRequest {
	
	/**
	 * Account data the call uses; it is printed in full by toString.
	 */
	private AwsAccountInfo awsAccountInfo;
	
	private String imageId;
	private String instanceType;
	private String instanceName;
	private String availabilityZoneId;
	private String vpcId;
	private String subnetId;
	private String inboundFilter;
	/**
	 * Single port value, separate from the data port range below; all three are boxed, so null
	 * means not given.
	 */
	private Integer port;
	/**
	 * Start and end are kept as two separate values; this class does not check that start is not
	 * greater than end.
	 */
	private Integer dataPortRangeStart;
	private Integer dataPortRangeEnd;
	/**
	 * The map is stored as given, so later changes by the caller show up in this request.
	 */
	private Map<String, String> tags;

	public AwsAccountInfo getAwsAccountInfo() {
		return awsAccountInfo;
	}

	/**
	 * Like all setters here, returns this so calls can be chained.
	 */
	public AwsProvisionRequest setAwsAccountInfo(AwsAccountInfo awsAccountInfo) {
		this.awsAccountInfo = awsAccountInfo;
		return this;
	}

	public String getImageId() {
		return imageId;
	}

	public AwsProvisionRequest setImageId(String imageId) {
		this.imageId = imageId;
		return this;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public AwsProvisionRequest setInstanceType(String instanceType) {
		this.instanceType = instanceType;
		return this;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public AwsProvisionRequest setInstanceName(String instanceName) {
		this.instanceName = instanceName;
		return this;
	}

	public String getAvailabilityZoneId() {
		return availabilityZoneId;
	}

	public AwsProvisionRequest setAvailabilityZoneId(String availabilityZoneId) {
		this.availabilityZoneId = availabilityZoneId;
		return this;
	}

	public String getVpcId() {
		return vpcId;
	}

	public AwsProvisionRequest setVpcId(String vpcId) {
		this.vpcId = vpcId;
		return this;
	}

	public String getSubnetId() {
		return subnetId;
	}

	public AwsProvisionRequest setSubnetId(String subnetId) {
		this.subnetId = subnetId;
		return this;
	}

	public String getInboundFilter() {
		return inboundFilter;
	}

	public AwsProvisionRequest setInboundFilter(String inboundFilter) {
		this.inboundFilter = inboundFilter;
		return this;
	}

	public Integer getPort() {
		return port;
	}

	public AwsProvisionRequest setPort(Integer port) {
		this.port = port;
		return this;
	}

	public Integer getDataPortRangeStart() {
		return dataPortRangeStart;
	}

	public AwsProvisionRequest setDataPortRangeStart(Integer dataPortRangeStart) {
		this.dataPortRangeStart = dataPortRangeStart;
		return this;
	}

	public Integer getDataPortRangeEnd() {
		return dataPortRangeEnd;
	}

	public AwsProvisionRequest setDataPortRangeEnd(Integer dataPortRangeEnd) {
		this.dataPortRangeEnd = dataPortRangeEnd;
		return this;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public AwsProvisionRequest setTags(Map<String, String> tags) {
		this.tags = tags;
		return this;
	}

	/**
	 * Text values are quoted while account info, numbers and tags are not, and the parent class's
	 * toString is appended after the closing brace.
	 */
	@Override
	public String toString() {
		return "AwsProvisionRequest{" +
				"\nawsAccountInfo=" + awsAccountInfo +
				",\n imageId='" + imageId + '\'' +
				",\n instanceType='" + instanceType + '\'' +
				",\n instanceName='" + instanceName + '\'' +
				",\n availabilityZoneId='" + availabilityZoneId + '\'' +
				",\n vpcId='" + vpcId + '\'' +
				",\n subnetId='" + subnetId + '\'' +
				",\n inboundFilter='" + inboundFilter + '\'' +
				",\n port=" + port +
				",\n dataPortRangeStart=" + dataPortRangeStart +
				",\n dataPortRangeEnd=" + dataPortRangeEnd +
				",\n tags=" + tags +
				"} " + super.toString();
	}
}
