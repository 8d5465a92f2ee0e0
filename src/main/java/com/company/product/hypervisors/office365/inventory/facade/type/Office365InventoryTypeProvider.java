package com.company.product.hypervisors.office365.inventory.facade.type;

import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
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

/**
 * The inventory types of Office 365: the tenant, its type groups and the items under them. A type
 * group's subtype is the kind of items it holds.
 */
@Component
public class Office365InventoryTypeProvider implements InventoryTypeProvider {

    private static final List<TypeInfo> TYPE_INFO_LIST;

    private static final Map<Class, TypeInfo> CLASS_TO_INFO;
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO;
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO;

    static {
        TYPE_INFO_LIST = CollectionUtils.arl(
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, Office365DiscoveryItem.class, "name.office365.di", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TYPE_GROUP, Office365TypeGroup.class, "name.office365.type.group", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, ExchangeMailbox.class, "name.office365.mailbox", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER, ExchangeFolder.class, "name.office365.folder", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_ONE_DRIVE, OneDrive.class, "name.office365.one.drive", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_SHARE_POINT, SharePoint.class, "name.office365.share.point", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_GROUP, Office365Group.class, "name.office365.group", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TEAM, Team.class, "name.office365.team", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, TeamChannel.class, "name.office365.team.channel", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_USER, null, "name.office365.user", CommonConstants.HvType.OFFICE365),
                TypeInfo.construct(Office365Constants.TYPE.OFFICE365_EXCHANGE_BACKUP_OBJECT_PHY, Office365PluginBackupObject.class, "name.office365.bo.phy", CommonConstants.HvType.OFFICE365)
        );

        CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
        TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            if (typeInfo.getClazz() != null) {
                CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            }
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        InventoryTypeService.addProvider(new Office365InventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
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
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return Office365Constants.DISCOVERY_ITEMS;
            case MAILBOX:
                return Office365Constants.MAILBOX_ITEMS;
            case DRIVE:
                return Office365Constants.ONE_DRIVE_ITEMS;
            case SITE:
                return Office365Constants.SHARE_POINT_ITEMS;
            case TEAM:
                return Office365Constants.TEAM_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * The kind of items a type group holds; other types have no subtype.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        return item instanceof Office365TypeGroup && ((Office365TypeGroup) item).getType() != null
                ? ((Office365TypeGroup) item).getType().name() : null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        return resolve(clazz, null).getDisplayName();
    }
}
