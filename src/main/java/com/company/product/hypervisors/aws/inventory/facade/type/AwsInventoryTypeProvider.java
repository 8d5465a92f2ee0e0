/*
 * Registers the AWS inventory types with the shared inventory type service and answers type
 * lookups for them. One static list pairs each AWS type constant with its model class, message key
 * and the AWS hypervisor type. Class initialization indexes that list three ways, by class, by
 * type name and by type UUID, and then hands a new provider instance to InventoryTypeService.
 * Every resolve method is a plain lookup in those shared static maps, so the Spring bean and the
 * registered instance return the same results.
 */
package com.company.product.hypervisors.aws.inventory.facade.type;

import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import static com.company.product.services.inventory.core.type.TypeInfo.construct;

@Component
public class AwsInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Every lookup is built from this list, so adding a type means adding one construct call here
     * for the static block to index. The snapshot type has no model class, so it can be found by
     * name and by UUID, but by class only through a null key.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            construct(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, AwsDiscoveryItem.class, "name.aws.di", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_REGION, Region.class, "name.aws.region", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_KEY_PAIR, KeyPair.class, "name.aws.key.pair", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, AvailabilityZone.class, "name.aws.availability.zone", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_SECURITY_GROUP, SecurityGroup.class, "name.aws.security.group", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_EC2INSTANCE, Ec2Instance.class, "name.aws.ec2instance", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT, null, "name.aws.ec2snapshot", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_VOLUME, Volume.class, "name.aws.volume", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_NETWORK_INTERFACE, NetworkInterface.class, "name.aws.network.interface", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_SUBNET, Subnet.class, "name.aws.subnet", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_VPC, Vpc.class, "name.aws.vpc", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_AMI, Ami.class, "name.aws.ami", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_BACKUP_OBJECT_PHY, AwsPluginBackupObject.class, "name.aws.bo.phy", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_TAG, Tag.class, "name.aws.tag", CommonConstants.HvType.AWS),
            construct(AwsConstants.TYPE.AWS_BUCKET, Bucket.class, "name.aws.bucket", CommonConstants.HvType.AWS));
    /**
     * The three maps are filled once during class initialization and only read after that; a later
     * list entry with a repeated key would replace the earlier one in that map.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // HashMap accepts the snapshot entry's null class as a key, so resolve(null, item) returns
        // that entry.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Runs after the maps are filled, so the provider is registered with complete tables; the
        // registered instance is separate from the Spring bean but reads the same static maps.
        InventoryTypeService.addProvider(new AwsInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is ignored: the result depends only on the class and is null for a
        // class that is not in the list.
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClass) {
        // Maps each type class to its AWS constant set; any other type class yields an immutable
        // empty set rather than null.
        switch (typeClass) {
            case VIRTUAL_DISK:
                return AwsConstants.VIRTUAL_DISKS;
            case VM:
                return AwsConstants.VMS;
            case DISCOVERY_ITEM:
                return AwsConstants.DISCOVERY_ITEMS;
            case NETWORK:
                return AwsConstants.NETWORKS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // AWS types carry no subtype, so null is returned for every class and item.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // Looks the class up with no item and ignores subType; the class must be one of the
        // registered model classes, or null for the snapshot entry, for a TypeInfo to be found.
        return resolve(clazz, null).getDisplayName();
    }
}
