/*
 * Works out two deployment details for a transporter that runs as an EC2 instance.
 * getInboundFilter reads the instance's security groups inside a read block, then asks the EC2
 * cloud client for each group's rules and collects their IPv4 ranges. createMetadata reattaches
 * the transporter host and writes its SSH key, the import metadata and a readme into a temporary
 * zip. Both methods wrap any failure, Errors included, in
 * AwsTransporterDeploymentServiceException.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.dto.AmazonImportMetadata;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Deployment details of transporters running as EC2 instances: the inbound filter of their
 * security groups and the info package (SSH key, metadata, readme) the user downloads.
 */
@Service
public class AwsTransporterDeploymentService {

    /**
     * Version number stamped into every metadata file this service writes.
     */
    private static final int METADATA_VERSION = 1;

    /**
     * Reads and reattaches the persisted instances and hosts, and is also handed to the EC2 cloud
     * client.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * The IPv4 ranges the security groups of the instance let in, without duplicates. An instance
     * whose groups name no range is open to the default filter.
     */
    public List<String> getInboundFilter(Ec2Instance ec2Instance) throws AwsTransporterDeploymentServiceException {
        try {
            // The client is built before the read block, and its rule lookups in the loop below
            // also run outside that block.
            AwsEc2Cloud cloud = AwsEc2Cloud.createAwsEc2Cloud(ec2Instance, gr, alerter, brandingResolver, volatileObjectService);
            List<SecurityGroup> securityGroups = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The groups are copied into a new list inside the read block, so the loop
                    // below never goes back to the persisted collection after the block ends.
                    return (T) new ArrayList<>(gr.reattach(ec2Instance).getSecurityGroups());
                }
            });
            List<String> result = new ArrayList<>();
            for (SecurityGroup securityGroup : securityGroups) {
                for (IpPermission permission : cloud.getIpPermissions(securityGroup.getName(), securityGroup.getGroupId())) {
                    for (IpRange range : permission.getIpv4Ranges()) {
                        // A linear contains check drops duplicates and keeps the order in which
                        // ranges were first seen. For example, if one group allows range A and
                        // another allows A and B, the result is [A, B]. IPv6 ranges are never
                        // read.
                        if (!result.contains(range.getCidrIp())) {
                            result.add(range.getCidrIp());
                        }
                    }
                }
            }
            // This branch is also taken when the groups allow only IPv6 ranges, since those are
            // never collected.
            if (result.isEmpty()) {
                result.add(AwsTransporterDeploymentConstants.DEFAULT_INBOUND_FILTER);
            }
            return result;
        } catch (Throwable t) {
            throw new AwsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * A zip with the SSH key of the instance, the metadata for a later import and a readme, in the
     * temporary folder. The caller deletes it once it is sent.
     */
    public File createMetadata(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            // The host is reattached so its deployment info and description are read from the
            // attached copy.
            TransporterHost localTh = gr.reattach(th);
            AwsDeploymentInfo deploymentInfo = localTh.getAwsDeploymentInfo();
            AmazonImportMetadata metadata = new AmazonImportMetadata()
                    .setName(localTh.getName())
                    .setUuid(InventoryTypeService.toVid(localTh))
                    .setDescription(localTh.getDescription())
                    .setVersion(METADATA_VERSION)
                    .setCreated(DatetimeUtils.getCurrentDatetime());

            // createTempFile picks a unique name in the JVM's temporary folder, so concurrent
            // calls never write to the same file.
            File zipFile = File.createTempFile("aws-transporter-", ".zip");
            // The stream is closed before the file is returned. Closing writes the zip's central
            // directory, and without it the file would not open as a zip.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // Without deployment info or key material, the zip holds only the metadata and the
                // readme.
                if (deploymentInfo != null && deploymentInfo.getKeyMaterial() != null) {
                    addEntry(zos, AwsTransporterDeploymentConstants.FILE_SSH, deploymentInfo.getKeyMaterial());
                }
                // The metadata is written as JSON using the shared Gson settings.
                addEntry(zos, AwsTransporterDeploymentConstants.FILE_METADATA, SerializationUtils.createGsonSerializer().create().toJson(metadata));
                // The readme is the localized message with the host name filled in.
                addEntry(zos, AwsTransporterDeploymentConstants.FILE_README, Lang.get("aws.services.transporter.deployment.readme", localTh.getName()));
            }
            return zipFile;
        } catch (Throwable t) {
            throw new AwsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Writes one entry as UTF-8 bytes. closeEntry ends it, so the next putNextEntry starts
     * cleanly. A second entry with the same name makes putNextEntry throw ZipException.
     */
    private static void addEntry(ZipOutputStream zos, String name, String content) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
