/*
 * Reads Subnet records through GenericResolver and builds the network that the product owns in
 * AWS. Lookups filter by VPC, uuid or subnet id. getProductCreatedByRegion first finds the
 * region's product-created VPC and then looks for a subnet inside it. createProductSubnet asks
 * AwsEc2Cloud to create a VPC and subnet, discovers each by its id, links the subnet to the saved
 * VPC and saves both. Every method wraps any Throwable in SubnetServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SubnetService {

    @Autowired
    private GenericResolver gr;
    /**
     * Discovery alerter selected by bean name, passed to DiscoveryUtils when createProductSubnet
     * discovers the new VPC and subnet.
     */
    @Autowired
    @Qualifier(value = "AlerterDiscovery")
    private Alerter alerter;

    public List<Subnet> getByVpc(final Vpc vpc) throws SubnetServiceException {

        try {

            return this.gr.getMultipleByAttribute(Subnet.class, null,
                                                  "vpc", vpc);

        } catch (final Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * Same query as the single-Vpc overload, but the whole list is passed as the vpc attribute
     * value.
     */
    public List<Subnet> getByVpc(final List<Vpc> vpcList) throws SubnetServiceException {

        try {

            return this.gr.getMultipleByAttribute(Subnet.class, null,
                                                  "vpc", vpcList);

        } catch (final Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * Returns null when the region has no matching VPC; in that case the subnet query never runs.
     */
    public Subnet getProductCreatedByRegion(final Region region) throws SubnetServiceException {

        try {

            Subnet nakivoCreatedSubnet = null;
            // Both queries require createdByProduct true and condition NORMAL, so a product VPC in
            // any other condition is not found, and the method returns null.
            final Vpc nakivoCreatedVpc = this.gr.getSingleByAttribute(Vpc.class, null,
                                                                      "region", region,
                                                                      "createdByProduct", true,
                                                                      "condition", Hierarchical.CONDITION.NORMAL);

            if (nakivoCreatedVpc != null) {

                // Searches only inside the VPC found above, using the same two flags.
                nakivoCreatedSubnet = this.gr.getSingleByAttribute(Subnet.class, null,
                                                                   "vpc", nakivoCreatedVpc,
                                                                   "createdByProduct", true,
                                                                   "condition", Hierarchical.CONDITION.NORMAL);
            }

            return nakivoCreatedSubnet;

        } catch (final Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    public Subnet getByUuid(final String uuid) throws SubnetServiceException {

        try {

            return this.gr.getByUuid(Subnet.class, uuid);

        } catch (final Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * Matches the subnet id within one VPC rather than across all of them.
     */
    public Subnet getBySubnetIdAndVpc(final String subnetId, final Vpc vpc) throws SubnetServiceException {

        try {

            return this.gr.getSingleByAttribute(Subnet.class, null,
                                                "vpc", vpc,
                                                "subnetId", subnetId);

        } catch (final Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    public Subnet createProductSubnet(final AwsDiscoveryItem di, final Region region, final AwsEc2Cloud awsEc2Cloud) throws SubnetServiceException {

        try {

            // The pair holds the new VPC id first and the subnet id second.
            final Pair<String, String> result = awsEc2Cloud.createProductNetwork();
            final String vpcId = result.getOne();
            final String subnetId = result.getTwo();

            // Discovery takes the region uuid and the current time. The region itself is set on
            // the result explicitly just after.
            Vpc productVpc = DiscoveryUtils.discoverVpc(di, region.getUuid(), vpcId, DatetimeUtils.getCurrentDatetime(), this.alerter);

            if (productVpc == null) {
                // A null result ends the method here. The exception is caught below and rethrown
                // wrapped, so callers see SubnetServiceException, not
                // FeatureNotSupportedException.
                throw new FeatureNotSupportedException("Vpc does not exist");
            }

            productVpc.setRegion(region);
            // Keeps the instance that save returns, so the subnet below is linked to the saved VPC
            // rather than to the discovered copy.
            productVpc = this.gr.save(productVpc);

            Subnet productSubnet = DiscoveryUtils.discoverSubnet(di, region.getUuid(), subnetId, DatetimeUtils.getCurrentDatetime(), this.alerter);

            // When this throws, the VPC has already been passed to save above.
            if (productSubnet == null) {
                throw new FeatureNotSupportedException("Subnet does not exist");
            }

            productSubnet.setVpc(productVpc);
            productSubnet = this.gr.save(productSubnet);

            return productSubnet;

        } catch (final Throwable t) {
            throw new SubnetServiceException(t);
        }
    }
}
