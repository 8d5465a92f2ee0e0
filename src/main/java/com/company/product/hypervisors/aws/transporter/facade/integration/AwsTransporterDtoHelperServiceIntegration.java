/*
 * Builds the AWS-specific part of a transporter host DTO from the host's stored AWS deployment
 * info. The inherited template calls createAndFillConcreteInfo, which creates an empty
 * AwsDeploymentInfoDto, lets fillAwsInfo fill it and attaches it to a new TransporterHostDto.
 * fillAwsInfo first picks one placement source: an EC2 instance, then a subnet, then an
 * availability zone, then an auto-configured VPC region. From that source it works up the chain to
 * region and discovery item, copies whichever pieces it found, and then copies the fields every
 * deployment carries.
 */
package com.company.product.hypervisors.aws.transporter.facade.integration;

import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AwsTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

	@Autowired
	private BackupRepositoryService backupRepositoryService;
	
	/**
	 * Always returns a DTO with a non-null AWS info object, even when the host has no AWS
	 * deployment info and the object stays empty.
	 */
	@Override
	protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
		
		AwsDeploymentInfoDto awsDeploymentInfoDto;
		
		TransporterHostDto dto = new TransporterHostDto();
		
		awsDeploymentInfoDto = new AwsDeploymentInfoDto();
		fillAwsInfo(th, awsDeploymentInfoDto);
		dto.setAwsDeploymentInfo( awsDeploymentInfoDto );
	
		return dto;
	}

	private void fillAwsInfo(TransporterHost th, AwsDeploymentInfoDto awsDeploymentInfoDto) throws Exception {
		
		// With no deployment info, nothing is filled and the DTO keeps all default values.
		AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
		
		if(deploymentInfo!=null) {
			
			AwsDiscoveryItem di = null;
			Region region = null;
			Vpc vpc = null;
			Subnet subnet = null;
			AvailabilityZone availabilityZone = null;
			SecurityGroup securityGroup = null;
			
			// The branches are checked in priority order, so an existing EC2 instance wins over
			// any subnet or zone stored directly on the deployment info.
			if( deploymentInfo.getEc2Instance()!=null ) {

				Ec2Instance ec2Instance = deploymentInfo.getEc2Instance();
				
				region = ec2Instance.getRegion();
				di = region.getDiscoveryItem();
				
				// Only the first security group of the instance is reported; the security group is
				// filled only in this branch.
				securityGroup = ec2Instance.getSecurityGroups().get(0);
				
				awsDeploymentInfoDto.setEc2InstanceId(ec2Instance.getId())
					.setVirtualizationType(ec2Instance.getVirtualizationType())
					.setHasMultipleVolumes(ec2Instance.getVolumes().size()>1)
					;
			
				// An instance in a subnet reports subnet and VPC but no zone; the zone is read
				// only when the instance has no subnet.
				if(ec2Instance.getSubnet()!=null) {
					subnet = ec2Instance.getSubnet();
					vpc = subnet.getVpc();
				} else {
					availabilityZone = ec2Instance.getAvailabilityZone();
				}
			} else if(deploymentInfo.getSubnet()!=null) {
				
				subnet = deploymentInfo.getSubnet();
				vpc = subnet.getVpc();
				region = vpc.getRegion();
				di = region.getDiscoveryItem();
			
			} else if(deploymentInfo.getAvailabilityZone()!=null) {
				
				availabilityZone = deploymentInfo.getAvailabilityZone();
				region = availabilityZone.getRegion();
				di = region.getDiscoveryItem();
				
			} else if(deploymentInfo.getAutoConfigureVpc()) {
				
				region = deploymentInfo.getRegion();
				di = region.getDiscoveryItem();
			}
			
			// Each block below copies one piece only if the chosen branch found it, so unset
			// pieces keep the DTO defaults.
			if(di!=null) {
				awsDeploymentInfoDto
					.setAwsAccountId( di.getId() )
					.setAccountName( di.getName() )
					;
			}
			
			if(region!=null) {
				awsDeploymentInfoDto
					.setRegionId( region.getId() )
					.setRegionName( region.getName() )
					;
			}

			if(vpc!=null) {
				awsDeploymentInfoDto
					.setVpcId( vpc.getId() )
					.setVpcName( vpc.getName() + " (" + vpc.getCidrBlock() + ")" )
					;
			}
			
			if(subnet!=null) {
				awsDeploymentInfoDto
					.setSubnetId( subnet.getId() )
					.setSubnetName( subnet.getName() + " (" + subnet.getCidrBlock() + ")" )
					;
			}
			
			if(availabilityZone!=null) {
				awsDeploymentInfoDto
					.setAvailabilityZoneId( availabilityZone.getId() )
					.setAvailabilityZoneName( availabilityZone.getName() )
					;
			}
			
			if(securityGroup!=null) {
				awsDeploymentInfoDto
					.setSecurityGroupName(securityGroup.getName())
					;
			}

			// The repository is looked up through the service for the host, not read from the
			// deployment info; with no repository the id is set to null.
			BackupRepository br = backupRepositoryService.getAssignedAmazonEbsRepository(th);
			awsDeploymentInfoDto.setAssignedAmazonEbsRepositoryId( br==null? null : br.getId() );
			
			awsDeploymentInfoDto
				.setInboundFilter( deploymentInfo.getInboundFilter() )
				.setInstanceType(deploymentInfo.getInstanceType())
				.setOperationMode( DtoHelperService.convertTo(AwsDeploymentInfoDto.OPERATION_MODE.class, deploymentInfo.getOperationMode()) )
				.setWasInfoDownloaded( deploymentInfo.getWasInfoDownloaded() )
				.setAutoConfigureVpc( deploymentInfo.getAutoConfigureVpc() )
				.setIsWindowsPlatform(deploymentInfo.getIsWindowsPlatform())
				.setSupport64BitAmazonEbsRepository(deploymentInfo.getSupport64BitAmazonEbsRepository())
				.setSshPort(deploymentInfo.getSshPort())
				.setUserName(deploymentInfo.getUserName()) 
				;
		}
	}
}
